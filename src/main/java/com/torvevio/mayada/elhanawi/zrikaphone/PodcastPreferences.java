package com.torvevio.mayada.elhanawi.zrikaphone;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
    private static final String PREFS_NAME = "PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The PlayerType stored by name under "PLAYER_TYPE"; STREAM when unset or unknown.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = sp.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // An unknown name falls back to the default.
            }
        }
        return PlayerType.STREAM;
    }
}
