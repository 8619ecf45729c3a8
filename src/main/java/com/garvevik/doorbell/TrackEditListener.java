/*
 * Fills the track info dialog once track info arrives: title, artist and album come from the
 * result, or are empty when it is null, while location and name come from the item and the comment
 * is always empty.
 */
package com.garvevik.doorbell;

final class TrackEditListener implements TrackInfoListener {

    final Audio72868 activity;

    final AudioItem item;

    TrackEditListener(Audio72868 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the info dialog is shown, and the edit fields are
        // filled between prepareTrackEdit and applyTrackEdit.
        this.activity.removeDialog(Audio72868.DIALOG_GETTING_TRACK_INFO);
        Audio72868.prepareTrackEdit(this.activity);
        this.activity.editLocation = this.item.location;
        if (trackInfo != null) {
            this.activity.editTitle = trackInfo.title;
            this.activity.editArtist = trackInfo.artist;
            this.activity.editAlbum = trackInfo.album;
        } else {
            this.activity.editTitle = "";
            this.activity.editArtist = "";
            this.activity.editAlbum = "";
        }
        this.activity.editComment = "";
        this.activity.editName = this.item.name;
        Audio72868.applyTrackEdit(this.activity);
        this.activity.editingTrack = true;
        // Unlike BlankTrackEditRunnable, the editor is refreshed after the fields are applied
        // rather than right after preparing.
        Audio72868.refreshTrackEdit(this.activity);
        this.activity.showDialog(Audio72868.DIALOG_TRACK_INFO);
    }
}
