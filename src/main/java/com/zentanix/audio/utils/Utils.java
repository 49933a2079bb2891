/*
 * Formats durations for display.
 */
package com.zentanix.audio.utils;

import java.util.Locale;

public class Utils {

    /** "m:ss", e.g. 119000 gives "1:59". */
    public static String getReadableDurationString(long millis) {
        // Integer division drops leftover milliseconds, so 61500 gives "1:01".
        long seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }
}
