// Stand-in for the NELO2 error-report client (com.nhncorp.nelo2, not served): the members the app
// calls, by the names it calls them. Reports go to the device log instead of a NELO collector.
package com.nhncorp.nelo2.android;

import android.app.Application;
import android.util.Log;

public class NeloLog {
    private static boolean debug;
    private static String project;

    /** Turns the debug output on or off. */
    public static void b(boolean enabled) {
        debug = enabled;
    }

    /** Starts the client for a project; the collector host is not called. */
    public static void a(Application application, String host, String projectName, String version) {
        project = projectName + " " + version;
    }

    // exceptions, by level: a debug, b info, c warn, d error, e fatal
    public static void a(Throwable e, String code, String message) { report(Log.DEBUG, e, code, message, null); }
    public static void a(Throwable e, String code, String message, String location) { report(Log.DEBUG, e, code, message, location); }
    public static void b(Throwable e, String code, String message) { report(Log.INFO, e, code, message, null); }
    public static void b(Throwable e, String code, String message, String location) { report(Log.INFO, e, code, message, location); }
    public static void c(Throwable e, String code, String message) { report(Log.WARN, e, code, message, null); }
    public static void c(Throwable e, String code, String message, String location) { report(Log.WARN, e, code, message, location); }
    public static void d(Throwable e, String code, String message) { report(Log.ERROR, e, code, message, null); }
    public static void d(Throwable e, String code, String message, String location) { report(Log.ERROR, e, code, message, location); }
    public static void e(Throwable e, String code, String message) { report(Log.ASSERT, e, code, message, null); }
    public static void e(Throwable e, String code, String message, String location) { report(Log.ASSERT, e, code, message, location); }

    // messages, two per level: a/b debug, c/d info, e/f warn, g/h error, i/j fatal
    public static void a(String code, String message) { report(Log.DEBUG, null, code, message, null); }
    public static void b(String code, String message) { report(Log.DEBUG, null, code, message, null); }
    public static void c(String code, String message) { report(Log.INFO, null, code, message, null); }
    public static void d(String code, String message) { report(Log.INFO, null, code, message, null); }
    public static void e(String code, String message) { report(Log.WARN, null, code, message, null); }
    public static void f(String code, String message) { report(Log.WARN, null, code, message, null); }
    public static void g(String code, String message) { report(Log.ERROR, null, code, message, null); }
    public static void h(String code, String message) { report(Log.ERROR, null, code, message, null); }
    public static void i(String code, String message) { report(Log.ASSERT, null, code, message, null); }
    public static void j(String code, String message) { report(Log.ASSERT, null, code, message, null); }

    private static void report(int level, Throwable e, String code, String message, String location) {
        if (level == Log.DEBUG && !debug) {
            return;
        }
        String text = "[" + project + "] " + code + ": " + message + (location == null ? "" : " @ " + location)
                + (e == null ? "" : "\n" + Log.getStackTraceString(e));
        Log.println(level, "NELO", text);
    }
}
