/*
 * Passes metadata results for one item to the activity's onTrackMetadata handler, and keeps the
 * status message only for codes -1 and -3; other status codes are dropped.
 */
package com.garvevik.doorbell;

final class TrackMetadataCallback implements MetadataTask.Callback {

    final Audio72868 activity;

    final AudioItem item;

    TrackMetadataCallback(Audio72868 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        Audio72868.onTrackMetadata(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1) {
            this.activity.metadataMessage = message;
        }
    }
}
