package com.garvevik.doorbell;

/**
 * The tags of a sound file.
 */
class TrackInfo {
    /**
     * Any of the three may be null, because nothing here sets a default.
     */
    String title, artist, album;
}
