package com.garvevik.doorbell;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Checks that a sound asset can be read, through its open descriptor, which it closes. A readable
 * asset has no stream metadata (TrackMetadata.empty()).
 */
class AssetTrackInfoTask extends PlaylistTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // The descriptor is closed together with the stream, so it cannot be used after the task
        // runs.
        try (AssetFileDescriptor descriptor = descriptors[0];
             InputStream in = descriptor.createInputStream()) {
            // Only one byte is read, so an asset of zero bytes counts as unreadable.
            if (in.read() < 0)
                throw new IOException("Empty asset");
            return TrackMetadata.empty();
        } catch (IOException e) {
            error = e.toString();
            // A null result marks the failure; error keeps the exception text.
            return null;
        }
    }
}
