package com.garvevik.doorbell;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an audio cache file from the app's private files on the IntentService worker thread and
 * registers the map with AudioCacheService under the file's name. The outcome goes out as a local
 * broadcast that echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Handled in onStartCommand only; onHandleIntent drops it.
     */
    static final String ACTION_CANCEL = "com.garvevik.doorbell.AudioCacheLoader.action.CANCEL";

    /**
     * The outcome kind is appended to this prefix, for example "...broadcast.LOADED"; the kinds
     * are LOADED, FILE_NOT_FOUND, ERROR and CANCELLED.
     */
    private static final String BROADCAST_PREFIX = "com.garvevik.doorbell.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.garvevik.doorbell.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.garvevik.doorbell.extra.MERGE_AND_DELETE";

    // the loads queued and running, by filename, so that a cancel can reach them
    private final CancelTracker loads = new CancelTracker();

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file filename from the app's private files into a new map without
     * listeners. A missing file throws FileNotFoundException, data of another form IOException.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // Built without a delete listener, so files that a later merge deletes go unreported until
        // one is set.
        AudioCacheMap map = new AudioCacheMap(null);
        // A missing file surfaces as FileNotFoundException, which is left uncaught so that callers
        // can tell it apart from other IOExceptions.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.read(in);
        }
        return map;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread, before queueing, so a cancel reaches loads that are
        // queued or already running. Every intent is still passed to super; onHandleIntent
        // ignores CANCEL.
        if (intent != null) {
            // A null filename is tracked under "", so it still pairs with its start in
            // onHandleIntent.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                loads.cancel(filename);
            } else {
                loads.queue(filename);
            }
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        // start runs for every queued load, even one that will fail, so the queued counts stay
        // paired with queue; finish clears the running entry at once.
        if (loads.start(filename)) {
            loads.finish();
            broadcast("CANCELLED", filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map = null;
        String outcome;
        // A missing or empty name is reported as ERROR without touching any file.
        if (filename == null || filename.isEmpty()) {
            outcome = "ERROR";
        } else {
            try {
                map = readMap(this, filename);
                outcome = "LOADED";
            } catch (FileNotFoundException e) {
                outcome = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                outcome = "ERROR";
            }
        }
        // a cancel during the read wins over any outcome, and nothing is registered then
        if (loads.finish()) {
            broadcast("CANCELLED", filename, mergeAndDelete);
            return;
        }
        if (map != null) {
            // Registered before the broadcast, so a receiver of LOADED finds the map in
            // AudioCacheService.
            AudioCacheService.registerCacheMap(filename, map);
        }
        broadcast(outcome, filename, mergeAndDelete);
    }

    /**
     * The action is the prefix plus kind; the extras echo the request.
     */
    private void broadcast(String kind, String filename, boolean mergeAndDelete) {
        Intent broadcastIntent = new Intent(BROADCAST_PREFIX + kind);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Bookkeeping of the requests of an IntentService by name (a filename or key), so that a
     * cancel hits exactly the requests of that name queued or running when it arrives, never one
     * queued after it. queue and cancel are called on the main thread in onStartCommand, start
     * and finish on the worker thread around each request; requests are handled in queue order.
     * Shared by the loader, the saver and the updater.
     */
    static final class CancelTracker {
        // requests queued but not started, per name
        private final Map<String, Integer> queued = new HashMap<>();
        // how many of the queued requests per name a cancel has hit
        private final Map<String, Integer> cancelled = new HashMap<>();
        private String running;
        private boolean runningCancelled;

        /** A request for name was queued. */
        synchronized void queue(String name) {
            // Counts per name: queuing "a" twice gives {a=2}.
            queued.merge(keyOf(name), 1, Integer::sum);
        }

        /** Cancels every request for name queued so far, and the running one if it is for name. */
        synchronized void cancel(String name) {
            String key = keyOf(name);
            Integer count = queued.get(key);
            if (count != null) {
                // put, not merge: count already covers every request queued so far. Example: two
                // "a" queued, then a cancel, then a third: the first two start cancelled, the
                // third does not.
                cancelled.put(key, count);
            }
            // The running request has left queued, so it is flagged separately.
            if (key.equals(running)) {
                runningCancelled = true;
            }
        }

        /** The next queued request for name starts; true when it was cancelled while queued. */
        synchronized boolean start(String name) {
            String key = keyOf(name);
            // Counted down even when the request was cancelled, keeping the count equal to the
            // requests still waiting.
            take(queued, key);
            running = key;
            // Requests run in queue order, so the cancel marks always belong to the oldest
            // requests of that name.
            runningCancelled = take(cancelled, key);
            return runningCancelled;
        }

        /** The running request ends; true when it was cancelled while queued or running. */
        synchronized boolean finish() {
            // Reset so a cancel that arrives between requests cannot mark the next one.
            boolean result = runningCancelled;
            running = null;
            runningCancelled = false;
            return result;
        }

        // counts down one request of key; true when there was one
        private static boolean take(Map<String, Integer> counts, String key) {
            Integer count = counts.get(key);
            if (count == null) {
                return false;
            }
            if (count > 1) {
                counts.put(key, count - 1);
            } else {
                counts.remove(key);
            }
            return true;
        }

        private static String keyOf(String name) {
            // null and "" share one key.
            return name != null ? name : "";
        }
    }
}
