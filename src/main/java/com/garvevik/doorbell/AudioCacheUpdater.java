package com.garvevik.doorbell;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file other than the current one: the map
 * registered under that filename, else the one stored in the file (or a new one when there is
 * no file yet), is updated and written back, on the IntentService worker thread. It is started
 * as a foreground service, so it shows a notification while it runs. The outcome goes out as a
 * local broadcast that echoes KEY, PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.garvevik.doorbell.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String ACTION_CANCEL = "com.garvevik.doorbell.AudioCacheUpdater.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.garvevik.doorbell.AudioCacheUpdater.broadcast.";
    /**
     * The same extra name as FileDownloader's, so both read one value.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = FileDownloader.EXTRA_AUDIO_CACHE_FILENAME;
    static final String EXTRA_KEY = "com.garvevik.doorbell.extra.KEY";
    static final String EXTRA_PATH = "com.garvevik.doorbell.extra.PATH";

    // the updates queued, by key, so that a cancel can reach them
    private final AudioCacheLoader.CancelTracker updates = new AudioCacheLoader.CancelTracker();

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it has to go foreground for every start
        startForeground(R.id.audio_download_notification + 2, AudioCacheSaver.createNotification(this));
        // CANCEL is handled here on the main thread, before queueing, so it reaches updates
        // already queued. The intent is still passed to super; onHandleIntent ignores it.
        if (intent != null) {
            // A null key is tracked under "".
            String key = intent.getStringExtra(EXTRA_KEY);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                updates.cancel(key);
            } else if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
                // Only SET_DOWNLOADED is counted, because onHandleIntent returns before start for
                // any other action; counting those would leave queued counts behind.
                updates.queue(key);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the queue is drained and the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // start runs before any check, so every counted SET_DOWNLOADED is taken, including one
        // that ends as ERROR.
        boolean cancelled = updates.start(key);
        try {
            // only an update still queued can be cancelled: one being written is completed
            if (cancelled) {
                broadcast(intent, "CANCELLED");
                return;
            }
            // A missing or empty filename, key or path is reported as ERROR without writing
            // anything.
            if (isEmpty(filename) || isEmpty(key) || isEmpty(path)) {
                broadcast(intent, "ERROR");
                return;
            }
            try {
                // the map in memory is the latest state of that file, so it is preferred
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readMap(this, filename);
                    } catch (FileNotFoundException e) {
                        // no file yet: this download starts it
                        map = new AudioCacheMap(null);
                    }
                }
                // The path and keep flag are set before the state, so a status listener told
                // DOWNLOADED already sees the path.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // When the write fails, a map held in memory keeps the change, but the broadcast
                // is ERROR.
                AudioCacheSaver.writeMap(this, filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(intent, "ERROR");
                return;
            }
            broadcast(intent, "SAVED");
        } finally {
            // finish runs on every return, so the running entry never carries over to the next
            // update.
            updates.finish();
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private void broadcast(Intent request, String kind) {
        // The kind is CANCELLED, ERROR or SAVED; key and path are added to the echoed extras.
        broadcastManager.sendBroadcast(FileDownloader.echo(request, new Intent(BROADCAST_PREFIX + kind)
                .putExtra(EXTRA_KEY, request.getStringExtra(EXTRA_KEY))
                .putExtra(EXTRA_PATH, request.getStringExtra(EXTRA_PATH))));
    }
}
