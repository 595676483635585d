/*
 * Turns a millisecond playback position into minutes and seconds text.
 */
package com.ixlerel.dev6716.app121229;

import java.util.Locale;

/**
 * Playback times as the screens show them.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss": 0 gives "0:00", 61000 gives "1:01".
     */
    public static String format(int ms) {
        // Integer division drops the milliseconds, so 61999 also gives "1:01", and minutes never
        // roll into hours: 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
