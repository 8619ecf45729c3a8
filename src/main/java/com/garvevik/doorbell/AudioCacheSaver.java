package com.garvevik.doorbell;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map registered with AudioCacheService under a filename to the app's
 * private file of that name, on the IntentService worker thread. It is started as a foreground
 * service, so it shows a notification while it runs. The outcome goes out as a local broadcast
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.garvevik.doorbell.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.garvevik.doorbell.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache services, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification createNotification(Context context) {
        // The channel id must match the one AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes map to the app's private file filename, replacing its content. The stream is
     * flushed and closed also when writing fails.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's content and keeps the file private to the app.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
            out.flush();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it has to go foreground for every start
        startForeground(R.id.audio_download_notification + 1, createNotification(this));
        // super queues the intent for onHandleIntent on the worker thread.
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
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map registered at the time of handling is written, so changes made after the request
        // was queued are included.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // No registered map is an ERROR; an empty file is never written in its place.
        if (map == null || filename == null || filename.isEmpty()) {
            broadcast("ERROR", filename);
            return;
        }
        try {
            writeMap(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename);
            return;
        }
        broadcast("SAVED", filename);
    }

    /**
     * kind is SAVED or ERROR, appended to the prefix.
     */
    private void broadcast(String kind, String filename) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + kind);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
