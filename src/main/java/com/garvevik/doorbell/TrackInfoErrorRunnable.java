package com.garvevik.doorbell;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio72868 activity;

    TrackInfoErrorRunnable(Audio72868 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog drops the managed dialog, so the next showDialog for this id builds it
        // anew.
        this.activity.removeDialog(Audio72868.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
