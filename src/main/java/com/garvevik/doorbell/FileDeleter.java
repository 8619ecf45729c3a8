package com.garvevik.doorbell;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback on the main thread whether the
 * file is gone afterwards.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the file no longer exists. */
    interface DeleteResultCallback {
        void onResult(boolean result);
    }

    private final DeleteResultCallback callback;

    FileDeleter(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A missing or empty path reports false without touching the filesystem.
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].isEmpty()) {
            return false;
        }
        File file = new File(paths[0]);
        // a file that was already missing counts as deleted: it is gone either way
        return file.delete() || !file.exists();
    }

    /**
     * If the task is cancelled, onCancelled runs instead and the callback is never told.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result != null && result);
        }
    }
}
