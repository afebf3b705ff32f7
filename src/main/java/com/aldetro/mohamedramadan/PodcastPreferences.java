package com.aldetro.mohamedramadan;

import android.content.Context;

/**
 * The screens' playback preferences; the app offers no choice, so these are the defaults.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
