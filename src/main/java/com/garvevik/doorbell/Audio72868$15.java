package com.garvevik.doorbell;

/**
 * Passes metadata results and selected status messages from a MetadataTask back to the activity
 * for one AudioItem.
 */
final class Audio72868$15 implements MetadataTask.Callback {

    final Audio72868 activity;

    final AudioItem item;

    Audio72868$15(Audio72868 audio72868, AudioItem audioItem) {
        this.activity = audio72868;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        Audio72868.onTrackMetadata(this.activity, this.item, trackMetadata);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only status codes -3 and -1 keep their message. All other codes are dropped.
        if (i == -3 || i == -1) {
            this.activity.metadataMessage = str;
        }
    }
}
