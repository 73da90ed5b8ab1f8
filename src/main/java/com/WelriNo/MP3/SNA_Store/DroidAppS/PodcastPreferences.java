/*
 * Reads the player type from a private preferences file, where it is kept as a constant's name.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences {

    private static final String PREFS_NAME = "com.WelriNo.MP3.SNA_Store.DroidAppS.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none is stored. */
    static PlayerType getPlayerType(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant, so renaming a constant breaks values stored under the old name.
        return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
