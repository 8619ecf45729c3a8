package com.garvevik.doorbell;

/**
 * Result of a track info task, told on the main thread.
 */
interface TrackInfoCallback {

    /**
     * metadata may be TrackMetadata.empty(), which stands for a readable file without stream data.
     */
    void trackInfoRetrieved(TrackMetadata metadata, String path);

    void trackInfoError(String error, String path);
}
