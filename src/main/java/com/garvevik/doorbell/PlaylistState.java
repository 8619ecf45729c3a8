package com.garvevik.doorbell;

/**
 * Status of the playlist manager, kept in preferences across service instances.
 */
public enum PlaylistState {
    /**
     * The constants are grouped by phase: loading, expanding, saving.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
