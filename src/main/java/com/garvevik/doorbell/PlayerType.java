package com.garvevik.doorbell;

/**
 * How sounds are played: streamed from where they are, or from a downloaded copy.
 */
public enum PlayerType {
    /**
     * Stored by name in preferences, so renaming a constant breaks reading stored choices.
     */
    STREAM, DOWNLOAD
}
