package com.garvevik.doorbell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a sound file can be read, by its path: a URL answers with data, or a local file is
 * there and readable. A readable file has no stream metadata (TrackMetadata.empty()).
 */
class StreamTrackInfoTask extends PlaylistTask<String> {

    StreamTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        // Only the first path is used, and an empty array throws before the try. The path is
        // stored before checking, so it is set on failure too.
        path = paths[0];
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
                // Both waits are 10000 ms, so a silent server fails within about twenty seconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    // One byte is enough to prove the answer has a body. An empty body counts as
                    // failure.
                    if (in.read() < 0)
                        throw new IOException("No data at " + path);
                } finally {
                    connection.disconnect();
                }
            } else if (!new File(path).canRead()) {
                throw new IOException("Cannot read " + path);
            }
            return TrackMetadata.empty();
        } catch (IOException e) {
            // Failure is a null result with the error text set. Success always returns the shared
            // empty instance.
            error = e.toString();
            return null;
        }
    }
}
