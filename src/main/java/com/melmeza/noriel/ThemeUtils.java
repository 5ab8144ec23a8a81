/*
 * Static helpers that read one attribute at a time, either from a context's theme or from a Theme
 * object. Each TypedArray is recycled in a finally block, so it is returned even when reading
 * throws. getTheme builds a derived theme without touching the context, and getPrimaryColor and
 * getSecondaryColor then read text colours from such a theme.
 */
package com.melmeza.noriel;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours and resource ids from themes. A colour of -1 stands for "no colour", as in the
 * screens that use these helpers.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * @param context a context whose theme is read
     * @param attr    a colour attribute, e.g. {@code R.attr.colorPrimary}
     * @return the colour the theme gives the attribute, or -1 when the theme does not set it
     */
    public static int getColor(Context context, int attr) {
        // A one-element attribute array, so the value is always at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.hasValue(0) ? a.getColor(0, -1) : -1;
        } finally {
            a.recycle();
        }
    }

    /**
     * @param context a context whose theme is read
     * @param attr    a reference attribute, e.g. {@code R.attr.toolbar_theme}
     * @return the resource id the theme gives the attribute, or 0 when there is none
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // 0 is never a valid resource id, which is why it marks that the attribute is absent.
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * @param context  the context whose theme is the base
     * @param themeRes a style (usually a theme overlay) applied over the context's theme
     * @return a new theme: the context's theme with the style applied, the context untouched
     */
    public static Resources.Theme getTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the context's theme first; a theme from newTheme starts empty, so without this
        // step the result would hold only the overlay's attributes.
        theme.setTo(context.getTheme());
        // force true lets the style's values replace ones the base theme already sets instead of
        // only filling gaps.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * @return the theme's primary text colour ({@code android:textColorPrimary}), black when
     * the theme has none
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /**
     * @param theme   the theme to read
     * @param primary the primary colour, used when the theme has no secondary text colour
     * @return the theme's secondary text colour ({@code android:textColorSecondary}), or
     * {@code primary} at half its opacity when the theme has none
     */
    public static int getSecondaryColor(Resources.Theme theme, int primary) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            if (a.hasValue(0)) {
                return a.getColor(0, primary);
            }
        } finally {
            // The array is recycled on both paths before any fallback is computed.
            a.recycle();
        }
        // Keeps the RGB bits and halves the alpha, e.g. opaque black 0xFF000000 gives 0x7F000000,
        // since 255 / 2 = 127 = 0x7F.
        return (primary & 0x00FFFFFF) | ((Color.alpha(primary) / 2) << 24);
    }
}
