package com.melbetor.ringtones_2019;

/**
 * Formats a position or duration in milliseconds as "m:ss", or "h:mm:ss" from one hour up.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "0:00" for values of 0 or less.
     */
    public static String format(int millis) {
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
        }
        return minutes + ":" + twoDigits(seconds);
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
