package com.garvevik.doorbell;

/**
 * When track info arrives, fills the activity's edit fields from it and opens the edit dialog.
 */
final class Audio72868$16 implements TrackInfoListener {

    final Audio72868 activity;

    final AudioItem item;

    Audio72868$16(Audio72868 audio72868, AudioItem audioItem) {
        this.activity = audio72868;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and the edit fields are filled between
        // prepareTrackEdit and applyTrackEdit.
        this.activity.removeDialog(3);
        Audio72868.prepareTrackEdit(this.activity);
        this.activity.editLocation = this.item.location;
        // A null result leaves title, artist and album as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.editTitle = trackInfo.title;
            this.activity.editArtist = trackInfo.artist;
            this.activity.editAlbum = trackInfo.album;
        } else {
            this.activity.editTitle = "";
            this.activity.editArtist = "";
            this.activity.editAlbum = "";
        }
        // The comment is always cleared, whether or not info arrived.
        this.activity.editComment = "";
        this.activity.editName = this.item.name;
        Audio72868.applyTrackEdit(this.activity);
        this.activity.editingTrack = true;
        Audio72868.refreshTrackEdit(this.activity);
        this.activity.showDialog(2);
    }
}
