/*
 * Static helpers that read the theme's accent colour through ThemeUtils and return the app's name
 * from string resources. The private constructor prevents instances.
 */
package com.melmeza.noriel;

import android.content.Context;

/**
 * Colour and label helpers for the audio screens.
 */
public final class ColorHelper {
    private ColorHelper() {
    }

    /**
     * @return the theme's accent colour ({@code colorAccent}), or -1 when the theme sets none
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /**
     * The name that stands in "Listening to %s" when no track is playing: the app's name.
     *
     * @param context a context of the app
     * @param color   the screen's accent colour; the share text is plain text, so the name does
     *                not depend on it
     * @return the app's name
     */
    public static String getDisplayName(Context context, int color) {
        // Always the app_name resource; color is never read.
        return context.getString(R.string.app_name);
    }
}
