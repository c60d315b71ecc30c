/*
 * Wraps android.util.Log behind one static switch. Debug and info output is dropped unless
 * setDebugMode(true) has been called. Warnings and errors are always passed through.
 */
package com.linecorp.trackingservice.android.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log output of the tracking service. Debug and info lines are written only in debug mode.
 */
public class Log {
    /**
     * volatile, so a change made on one thread is seen by logging calls on other threads without
     * locking.
     */
    private static volatile boolean debugMode = false;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void debug(String tag, String message) {
        if (debugMode) {
            android.util.Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (debugMode) {
            android.util.Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable e) {
        android.util.Log.w(tag, message, e);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        android.util.Log.e(tag, message, e);
    }

    /**
     * Collects the full trace, including any chained causes, into a string instead of writing it
     * to standard error.
     */
    public static String getStackTraceString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
