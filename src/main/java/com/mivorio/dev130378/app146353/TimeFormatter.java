package com.mivorio.dev130378.app146353;

import java.util.Locale;

/**
 * Formats a playing position for the time labels.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 65000 is "1:05". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
