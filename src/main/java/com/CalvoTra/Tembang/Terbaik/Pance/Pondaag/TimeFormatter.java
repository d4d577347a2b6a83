package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * ms is in milliseconds; the result is minutes and two-digit seconds, e.g. 75000 gives "1:15".
     */
    public static String format(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
