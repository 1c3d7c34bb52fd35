package com.valdador.lagurhomaterbaik;

import java.util.Locale;

/**
 * Formats play times.
 */
public class TimeFormatter {
    /**
     * Formats milliseconds as minutes and seconds, "m:ss".
     */
    public static String format(long millis) {
        // Negative times show as 0:00, and minutes are not wrapped into hours: 3725000 ms gives
        // "62:05". Locale.US keeps the digits ASCII.
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
