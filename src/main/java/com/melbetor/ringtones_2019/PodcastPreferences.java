package com.melbetor.ringtones_2019;

import android.content.Context;

/**
 * The player preferences the screens read in onStart.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type. No setting chooses another one than STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
