/*
 * Formats a position by truncating it to whole seconds, showing negative input as 0:00, and adding
 * an hours field only from one hour up.
 */
package com.garvevik.doorbell;

import java.util.Locale;

/**
 * Formats a playback position: 65000 ms gives "1:05", 3723000 ms gives "1:02:03".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
