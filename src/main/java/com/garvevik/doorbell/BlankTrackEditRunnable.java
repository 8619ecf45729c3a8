/*
 * Opens the track info dialog for an item with no metadata: it closes the progress dialog,
 * prepares and refreshes the track editor, fills location and name from the item with every tag
 * field empty, then applies the edit and shows the dialog.
 */
package com.garvevik.doorbell;

final class BlankTrackEditRunnable implements Runnable {

    final Audio72868 activity;

    final AudioItem item;

    BlankTrackEditRunnable(Audio72868 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio72868.DIALOG_GETTING_TRACK_INFO);
        Audio72868.prepareTrackEdit(this.activity);
        Audio72868.refreshTrackEdit(this.activity);
        this.activity.editLocation = this.item.location;
        this.activity.editTitle = "";
        this.activity.editArtist = "";
        this.activity.editAlbum = "";
        this.activity.editComment = "";
        this.activity.editName = this.item.name;
        Audio72868.applyTrackEdit(this.activity);
        this.activity.editingTrack = true;
        this.activity.showDialog(Audio72868.DIALOG_TRACK_INFO);
    }
}
