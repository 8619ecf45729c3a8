package com.garvevik.doorbell;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {

    /** Told each time an entry's state changes. */
    interface StatusCallback {
        /**
         * key is the sound's URL; status is the state the entry moved to.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
