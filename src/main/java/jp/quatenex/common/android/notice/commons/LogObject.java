/*
 * Wraps android.util.Log with a fixed tag and checks LineNoticeConfig.isDebug on every call, so
 * the switch takes effect without rebuilding the object; messages go through String.valueOf, so
 * null logs as "null".
 */
package jp.quatenex.common.android.notice.commons;

import android.util.Log;

import jp.quatenex.common.android.notice.LineNoticeConfig;

/**
 * Log wrapper of the notice library: writes only while LineNoticeConfig.isDebug() is on.
 */
public class LogObject {

	private final String tag;

	public LogObject(String tag) {
		this.tag = tag;
	}

	public void verbose(Object message) {
		if (LineNoticeConfig.isDebug()) {
			Log.v(tag, String.valueOf(message));
		}
	}

	public void debug(Object message) {
		if (LineNoticeConfig.isDebug()) {
			Log.d(tag, String.valueOf(message));
		}
	}

	public void info(Object message) {
		if (LineNoticeConfig.isDebug()) {
			Log.i(tag, String.valueOf(message));
		}
	}

	public void error(Object message) {
		if (LineNoticeConfig.isDebug()) {
			Log.e(tag, String.valueOf(message));
		}
	}
}
