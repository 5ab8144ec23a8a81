/*
 * Static-only holder for player settings, with a private constructor; the player type ignores the
 * context and is fixed.
 */
package com.melmeza.noriel;

import android.content.Context;

/**
 * Player settings shared by the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * @return the player type to use; the app has no setting for it, so it is always
     * {@link PlayerType#STREAM}
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
