package com.garvevik.doorbell;

/**
 * Opens the track edit dialog with empty tag fields, keeping only the item's location and name.
 */
final class Audio72868$17 implements Runnable {

    final Audio72868 activity;

    final AudioItem item;

    Audio72868$17(Audio72868 audio72868, AudioItem audioItem) {
        this.activity = audio72868;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio72868.prepareTrackEdit(this.activity);
        // Here refreshTrackEdit runs before the fields are filled and editingTrack is set, not
        // after as in the track-info callback.
        Audio72868.refreshTrackEdit(this.activity);
        this.activity.editLocation = this.item.location;
        this.activity.editTitle = "";
        this.activity.editArtist = "";
        this.activity.editAlbum = "";
        this.activity.editComment = "";
        this.activity.editName = this.item.name;
        Audio72868.applyTrackEdit(this.activity);
        this.activity.editingTrack = true;
        this.activity.showDialog(2);
    }
}
