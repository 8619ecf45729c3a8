package com.garvevik.doorbell;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's status page, "/7.html" beside the stream: a body
 * of seven comma-separated fields, current listeners, stream status (1 online), peak listeners,
 * listener limit, unique listeners, bitrate and the song title (which may hold commas).
 */
class MetadataTask extends PlaylistTask<String> {

    /** Told the metadata, or a status message with its code. */
    interface Callback {
        void onMetadata(TrackMetadata metadata);

        void onStatus(String message, int code);
    }

    MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first URL is read.
        path = urls[0];
        try {
            // The absolute "/7.html" replaces the stream's path but keeps scheme, host and port,
            // so a stream at /stream on port 8000 is asked for /7.html on port 8000. A non-HTTP
            // URL fails the cast and is caught below as a RuntimeException.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(path), "/7.html").openConnection();
            // The status page is served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode();
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    // The size is checked before each write, so the body holds at most 65535 +
                    // 4096 = 69631 bytes. A cancelled read keeps what came so far, and that is
                    // still parsed.
                    for (int count; (count = in.read(buffer)) > 0 && body.size() < 65536 && !isCancelled(); )
                        body.write(buffer, 0, count);
                }
                return parse(body.toString(StandardCharsets.UTF_8.name()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            error = e.toString();
            return null;
        }
    }

    /** Throws IllegalArgumentException (NumberFormatException) for a page of another form. */
    static TrackMetadata parse(String html) {
        String text = html;
        // Tags are matched case-insensitively, and start + 6 skips the six characters of "<body>".
        // Without both tags the whole page is parsed.
        int start = text.toLowerCase(Locale.US).indexOf("<body>");
        int end = text.toLowerCase(Locale.US).indexOf("</body>");
        if (start >= 0 && end > start)
            text = text.substring(start + 6, end);
        // Tags are stripped, and the limit of 7 keeps commas inside the title:
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            throw new IllegalArgumentException("Not a status page: " + text);
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.listenerLimit = Integer.parseInt(fields[3].trim());
        // The unique listeners field, fields[4], is not read.
        metadata.maxListeners = metadata.listenerLimit;
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
