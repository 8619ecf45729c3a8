package com.garvevik.doorbell;

import android.os.AsyncTask;

/**
 * A cancellable background task that gets the info of one playlist item and tells its callback:
 * trackInfoRetrieved with the metadata, or trackInfoError with the error. A cancelled task tells
 * nothing.
 */
abstract class PlaylistTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    private final TrackInfoCallback callback;
    // the item's path, when the task has one
    volatile String path;
    volatile String error;

    PlaylistTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread. AsyncTask skips this after a cancel, so a cancelled task
        // reports nothing.
        if (metadata != null)
            callback.trackInfoRetrieved(metadata, path);
        else
            callback.trackInfoError(error, path);
    }
}
