package com.garvevik.doorbell;

/**
 * Told the tags of a sound file when they have been read, or null when there are none.
 */
interface TrackInfoListener {
    /**
     * Implementations must accept null, as TrackEditListener does by filling empty strings.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
