/*
 * Reads the player type setting from the default shared preferences, with STREAM as the fallback.
 */
package com.ixlerel.dev6716.app121229;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

    /** The chosen player type; STREAM when none is saved. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the saved string is not the name of a
        // PlayerType constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
