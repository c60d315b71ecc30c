package jp.quatenex.common.android.notice.notification.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.notification.model.NotificationData;

/**
 * Read state and validity of notices. A read notice stays read on this device; a read repeat
 * notice only until the next session (LineNoticeConfig.setStartup).
 */
public final class NotificationUtil {

	public enum ValidDateOption {
		/** open <= now < close; an unset (0) bound is open-ended. */
		BETWEEN_OPEN_CLOSE
	}

	private static final String PREFS = "line_notice";
	private static final String KEY_READ = "readNoticeIds";

	private static final Set<Long> readInSession = new HashSet<Long>();

	private NotificationUtil() {
	}

	public static boolean isValidDate(long open, long close, ValidDateOption option) {
		long now = System.currentTimeMillis();
		return (open == 0 || open <= now) && (close == 0 || now < close);
	}

	public static synchronized void notifytReadNotification(long id, boolean repeat) {
		if (repeat) {
			readInSession.add(id);
			return;
		}
		SharedPreferences prefs = preferences();
		Set<String> read = new HashSet<String>(prefs.getStringSet(KEY_READ, new HashSet<String>()));
		read.add(String.valueOf(id));
		prefs.edit().putStringSet(KEY_READ, read).apply();
	}

	public static synchronized boolean isRead(NotificationData notice) {
		if (notice.isRepeat()) {
			return readInSession.contains(notice.getId());
		}
		return preferences().getStringSet(KEY_READ, new HashSet<String>()).contains(String.valueOf(notice.getId()));
	}

	/** A new session: repeat notices show again. */
	public static synchronized void clearSessionReads() {
		readInSession.clear();
	}

	/** The server marks the notice when this user is on the maintenance white list. */
	public static boolean isWhiteListMaintenance(NotificationData notice) {
		return notice.isWhiteList();
	}

	private static SharedPreferences preferences() {
		return LineNoticeConfig.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
