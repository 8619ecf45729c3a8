package com.garvevik.doorbell;

/**
 * One entry of an audio cache map: the key it is filed under (the sound's URL), the path of its
 * downloaded file, whether that file is kept, and the entry's download or playback state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() returns this one shared instance, so a change to its non-final fields is seen by
     * every caller.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    // the key: the URL the file was downloaded from
    final String filename;
    // path of the downloaded file, "" when there is none
    String path = "";
    // the downloaded file is there and kept
    boolean keep;
    CacheState state = CacheState.NONE;
    // download progress in percent
    int progress;

    CacheItem(String filename) {
        this.filename = filename;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
