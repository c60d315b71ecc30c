package com.linecorp.advertise.family.util;

/**
 * VAST time values, "HH:MM:SS" or "HH:MM:SS.mmm", in whole seconds.
 */
public class DurationParser {

    /** "00:01:30" gives 90. */
    public static int parseDuration(String value) {
        double seconds = 0;
        for (String part : value.trim().split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return (int) seconds;
    }

    /** A progress offset, "00:00:05.000" gives 5. */
    public static int parseOffset(String value) {
        return parseDuration(value);
    }
}
