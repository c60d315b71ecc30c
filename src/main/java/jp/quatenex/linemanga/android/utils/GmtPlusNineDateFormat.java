package jp.quatenex.linemanga.android.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date format in the server's time zone, GMT+9.
 */
public class GmtPlusNineDateFormat extends SimpleDateFormat {

    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT+09:00");

    public GmtPlusNineDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
        setTimeZone(TIME_ZONE);
    }
}
