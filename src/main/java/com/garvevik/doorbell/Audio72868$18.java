package com.garvevik.doorbell;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be read.
 */
final class Audio72868$18 implements Runnable {

    final Audio72868 activity;

    Audio72868$18(Audio72868 audio72868) {
        this.activity = audio72868;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
