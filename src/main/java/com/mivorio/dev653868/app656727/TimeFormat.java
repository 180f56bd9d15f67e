/*
 * Turns a millisecond position into the minutes and seconds text of the time labels.
 */
package com.mivorio.dev653868.app656727;

import java.util.Locale;

/** Formats playback times for the time labels. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", so 0 gives "0:00" and 75000 gives "1:15".
     */
    public static String format(int ms) {
        // Integer division drops the remainder, so 1999 ms shows "0:01"; minutes are not capped,
        // so an hour shows "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
