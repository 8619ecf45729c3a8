package com.garvevik.doorbell;

/**
 * What a live stream's server tells of the stream: whether it is online, its listeners and their
 * limit, the peak and maximum of listeners, its bitrate and the song playing.
 */
public class TrackMetadata {

    /**
     * Every empty result shares this one object, so changing any of its fields changes them all.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    // 1 when the stream is online
    int online;
    int currentListeners, listenerLimit, peakListeners, maxListeners;
    // in kbit/s
    int bitrate;
    /**
     * It starts as an empty string, and getSongTitle also turns a null set later into "".
     */
    String songTitle = "";

    /** The one instance that stands for no metadata; it is compared by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle == null ? "" : songTitle;
    }
}
