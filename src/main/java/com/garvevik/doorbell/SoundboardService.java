package com.garvevik.doorbell;

/**
 * The player of the soundboard activity: an AudioService that answers its own actions.
 */
public class SoundboardService extends AudioService {

    @Override
    protected String getActionPrefix() {
        // The actions of this player start with this prefix, apart from other players.
        return "com.garvevik.doorbell.soundboard.action.";
    }
}
