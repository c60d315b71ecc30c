package jp.quatenex.common.android.notice.notification.control;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.notice.notification.model.NotificationData;

/**
 * Holds the notices still to be shown by the popup screen, in order. Read on the main thread.
 */
public final class NotificationDataManager {

	private static List<NotificationData> lastNoticeList = new ArrayList<NotificationData>();

	private NotificationDataManager() {
	}

	public static List<NotificationData> getLastNoticeList() {
		return lastNoticeList;
	}

	public static void setLastNoticeList(List<NotificationData> notices) {
		lastNoticeList = new ArrayList<NotificationData>(notices);
	}
}
