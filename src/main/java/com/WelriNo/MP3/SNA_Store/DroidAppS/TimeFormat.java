/*
 * Turns player positions in milliseconds into minute:second labels; minutes never roll over into
 * hours.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Formats milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 75,000 gives "1:15"
     * and an hour gives "60:00". A negative time reads as 0.
     */
    static String format(final int millis) {
        // Integer division drops the fraction, so 1,999 ms shows as "0:01".
        final int totalSeconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
