package com.garvevik.doorbell;

import android.content.Context;

/**
 * The player settings kept in preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type last chosen, STREAM when none is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.garvevik.doorbell.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType throws IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
