/*
 * Writes log lines under one fixed tag: verbose and debug print only when AppConfig.isDebug() is
 * true, while info and warn print only when Log.isLoggable allows that level for the tag.
 */
package jp.quatenex.android.commons.lang;

import android.util.Log;

import jp.quatenex.android.commons.AppConfig;

/**
 * タグ付きのログ出力<br>
 * verbose/debugはAppConfig.isDebug()の時のみ出力する。
 */
public class LogObject {

    protected final String tag;

    public LogObject(final String tag) {
        this.tag = tag;
    }

    public void verbose(final Object message) {
        if (AppConfig.isDebug()) {
            // String.valueOf turns a null message into the text "null" instead of throwing.
            Log.v(tag, String.valueOf(message));
        }
    }

    public void debug(final Object message) {
        if (AppConfig.isDebug()) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public void info(final Object message) {
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public void warn(final Object message) {
        // Passes a null throwable, so no stack trace is logged.
        warn(message, null);
    }

    public void warn(final Object message, final Throwable throwable) {
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, String.valueOf(message), throwable);
        }
    }
}
