/*
 * Writes debug messages to the Android log under one tag, only when AppConfig.debugEnabled is set,
 * each prefixed with the class, method and line of the code that called into this class.
 */
package jp.quatenex.linemanga.android.utils;

import android.util.Log;

import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * Debug log: written only when {@link AppConfig#debugEnabled} is set, tagged with the calling class and method.
 */
public class DebugLog {

    private static final String TAG = "LineManga";

    public static void log() {
        trace();
    }

    public static void log(String format, Object... args) {
        if (AppConfig.debugEnabled) {
            // With no args the format is written as it is, so a message holding % never goes
            // through String.format.
            Log.d(TAG, caller() + " " + (args.length == 0 ? format : String.format(format, args)));
        }
    }

    public static void d(String format, Object... args) {
        log(format, args);
    }

    public static void debug(String format, Object... args) {
        log(format, args);
    }

    public static void trace() {
        if (AppConfig.debugEnabled) {
            Log.v(TAG, caller());
        }
    }

    public static void logCurrentMethod() {
        trace();
    }

    /**
     * Skips the frames of this class, starting with caller() itself, and names the first other
     * frame as "Class#method:line"; "" if there is none.
     */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement element : stack) {
            if (!element.getClassName().equals(DebugLog.class.getName())) {
                return element.getClassName() + "#" + element.getMethodName() + ":" + element.getLineNumber();
            }
        }
        return "";
    }
}
