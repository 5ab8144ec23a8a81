/*
 * Turns a millisecond count into minutes and seconds with no hours field, so long times keep
 * counting minutes past 59.
 */
package com.melmeza.noriel;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param millis a time in milliseconds; negative values count as 0
     * @return the time as minutes and two-digit seconds, e.g. 61000 gives "1:01" and an hour
     * gives "60:00"
     */
    public static String format(int millis) {
        // Integer division truncates instead of rounding, e.g. 1999 ms shows as "0:01".
        int totalSeconds = (millis > 0) ? millis / 1000 : 0;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
