package com.garvevik.doorbell;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per intent to a file, one download at a time on the IntentService worker
 * thread. The body is written to TO_PATH + ".part" and renamed to TO_PATH once complete. Start,
 * progress and outcome go out as local broadcasts that echo the request's FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.garvevik.doorbell.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.garvevik.doorbell.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.garvevik.doorbell.extra.";

    static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * Applies separately to connecting and to each read, not to the whole download.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int BUFFER_SIZE = 8192;
    // progress is broadcast at most once per this many bytes (and for the last chunk)
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Cancel time per URI, written on the main thread by onStartCommand and read by the worker.
     * A download is cancelled when its URI has a cancel time at or after its own TIMESTAMP, so a
     * cancel never hits a download requested after it.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since onCreate precedes the first onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is recorded here on the main thread, so it reaches queued downloads and the one
        // running on the worker thread. The intent is still passed to super, and onHandleIntent
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && !fromUri.isEmpty()) {
                // Without a TIMESTAMP the cancel takes the current time, so it hits every download
                // of the URI requested up to now. For example, a cancel at 1500 stops a download
                // stamped 1000 but not one stamped 2000.
                long cancelTime = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // the latest cancel of a URI wins
                cancels.merge(fromUri, cancelTime, Math::max);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was already recorded in onStartCommand, so its queued copy has nothing left to
        // do.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Without a TIMESTAMP a request counts as stamped 0, so any cancel record for its URI
        // stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

        // a download cancelled while still queued never starts
        if (consumeCancel(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        // DOWNLOADING goes out before the extras are checked, so a malformed request is seen as
        // DOWNLOADING and then ERROR.
        broadcast(intent, "DOWNLOADING");
        if (fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            broadcastError(intent, "Missing source or target of the download");
            return;
        }
        File target = new File(toPath);
        // With OVERWRITE unset, an existing file is reported as DOWNLOADED without contacting the
        // server or checking its content.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            // already there and not to be replaced
            broadcast(intent, "DOWNLOADED");
            return;
        }

        // The part file is written beside the target, so nothing incomplete ever appears under
        // TO_PATH and the final rename stays in one folder.
        File partFile = new File(toPath + ".part");
        try {
            if (download(intent, fromUri, timestamp, target, partFile)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                partFile.delete();
                broadcast(intent, "CANCELLED");
            }
        } catch (IOException e) {
            partFile.delete();
            String message = e.getMessage();
            // getMessage can be null; toString then gives at least the exception's class name.
            broadcastError(intent, message != null ? message : e.toString());
        }
    }

    /**
     * Fetches fromUri into partFile and renames it to target. Returns false when the download was
     * cancelled on the way; failures, rejected responses included, are thrown as IOException.
     */
    private boolean download(Intent intent, String fromUri, long timestamp, File target, File partFile)
            throws IOException {
        URLConnection urlConnection = new URL(fromUri).openConnection();
        // Only http and https URLs open an HttpURLConnection, so file: and other schemes are
        // refused here.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + fromUri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // HttpURLConnection does not follow a redirect that switches between http and https.
            // Such a response stays 3xx and fails the check below.
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && !accept.isEmpty()) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            // a rejected type, such as an HTML error page instead of audio, is an error
            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Types are compared case-insensitively and without parameters, so "text/html;
            // charset=UTF-8" is rejected by an entry "TEXT/HTML". A response without a
            // Content-Type is never rejected.
            if (mimeType != null && unacceptable != null) {
                for (String rejected : unacceptable) {
                    if (rejected != null && mimeType.equalsIgnoreCase(rejected.trim())) {
                        throw new IOException("Unacceptable content type " + mimeType);
                    }
                }
            }
            // an unknown length is reported as 0
            long totalBytes = Math.max(connection.getContentLengthLong(), 0L);

            File folder = partFile.getParentFile();
            // mkdirs also returns false when the folder was created by someone else meanwhile, so
            // isDirectory is asked again before failing.
            if (folder != null && !folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                throw new IOException("Unable to create folder " + folder.getPath());
            }
            // Both streams are closed before the rename below, so the part file is complete and
            // flushed when it becomes the target.
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(partFile))) {
                byte[] buffer = new byte[BUFFER_SIZE];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // a cancel is checked between chunks
                    if (consumeCancel(fromUri, timestamp)) {
                        // Returning here still closes the streams and disconnects. The caller then
                        // deletes the part file.
                        return false;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // With 8 KiB chunks this reports about every eighth chunk. A 100000-byte body
                    // read in full chunks is reported at 65536 and at 100000.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP
                            || (totalBytes > 0 && progressBytes >= totalBytes)) {
                        broadcastProgress(intent, progressBytes, totalBytes);
                        reportedBytes = progressBytes;
                    }
                }
                // the last chunk is always reported
                if (progressBytes > reportedBytes) {
                    broadcastProgress(intent, progressBytes, totalBytes);
                }
            }
        } finally {
            connection.disconnect();
        }

        // a cancel that came in with the last chunk still counts
        if (consumeCancel(fromUri, timestamp)) {
            return false;
        }
        // Between this delete and the rename, no file exists at TO_PATH.
        if (target.exists() && !target.delete()) {
            throw new IOException("Unable to replace " + target.getPath());
        }
        if (!partFile.renameTo(target)) {
            throw new IOException("Unable to rename " + partFile.getPath() + " to " + target.getPath());
        }
        return true;
    }

    /**
     * True when fromUri was cancelled at or after timestamp; the cancel record is then removed,
     * as it has done its work.
     */
    private boolean consumeCancel(String fromUri, long timestamp) {
        if (fromUri == null) {
            return false;
        }
        // The record is removed on its first match, so one cancel stops at most one queued or
        // running download of the URI.
        Long cancelTime = cancels.get(fromUri);
        if (cancelTime != null && cancelTime >= timestamp) {
            // removes only this record, not a newer cancel recorded meanwhile
            cancels.remove(fromUri, cancelTime);
            return true;
        }
        return false;
    }

    /** The part of a Content-Type before any ';', trimmed, or null when there is none. */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int end = contentType.indexOf(';');
        String mimeType = (end >= 0 ? contentType.substring(0, end) : contentType).trim();
        return mimeType.isEmpty() ? null : mimeType;
    }

    /** A broadcast of the given kind carrying the request's identifying extras. */
    private Intent createBroadcast(Intent request, String kind) {
        return echo(request, new Intent(BROADCAST_PREFIX + kind)
                .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI))
                .putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH)));
    }

    /**
     * Gives a result broadcast the default category and the request's cache file name and autoplay
     * extras, which the audio cache reads back.
     */
    static Intent echo(Intent request, Intent result) {
        // Receivers' intent filters must list CATEGORY_DEFAULT to match, since every category on
        // an intent has to be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // This is null when the request carried none, and AUTOPLAY defaults to false.
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        return result;
    }

    private void broadcast(Intent request, String kind) {
        // LocalBroadcastManager delivers asynchronously on the main thread, so receivers run after
        // this worker has moved on.
        broadcastManager.sendBroadcast(createBroadcast(request, kind));
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent broadcastIntent = createBroadcast(request, "PROGRESS");
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcastIntent = createBroadcast(request, "ERROR");
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
