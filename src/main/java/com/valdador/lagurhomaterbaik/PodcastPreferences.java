package com.valdador.lagurhomaterbaik;

import android.content.Context;

/**
 * Player preferences shared by the audio activities.
 */
public class PodcastPreferences {
    private static final String PREFERENCES_NAME = "com.valdador.lagurhomaterbaik.PodcastPreferences";

    /**
     * Returns the player type most recently used, {@link PlayerType#STREAM} when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // The stored value is an enum constant's name, so valueOf needs it to match a constant
        // exactly. Renaming a constant makes stored values unreadable.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
