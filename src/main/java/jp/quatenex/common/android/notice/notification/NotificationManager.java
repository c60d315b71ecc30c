package jp.quatenex.common.android.notice.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.List;

import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.control.NotificationDataManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;

/**
 * Runs the popup screen (NoticeNotificationActivity) over the notices to show.
 */
public final class NotificationManager {

	private static boolean running;

	private static Activity notificationInstance;

	private NotificationManager() {
	}

	public static synchronized boolean isRunning() {
		return running;
	}

	public static synchronized void setRunning(boolean isRunning) {
		running = isRunning;
	}

	public static synchronized Activity getNotificationInstance() {
		return notificationInstance;
	}

	public static synchronized void setNotificationInstance(Activity activity) {
		notificationInstance = activity;
	}

	/**
	 * Queues the notices and opens the popup screen; a screen already showing goes on with the new
	 * queue.
	 */
	public static void show(List<NotificationData> notices) {
		NotificationDataManager.setLastNoticeList(notices);
		if (getNotificationInstance() == null) {
			Context context = LineNoticeConfig.getContext();
			context.startActivity(new Intent(context, NoticeNotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * Asks the server again for the force-update and maintenance notices in the queue (the user
	 * may have updated, or maintenance may have ended) and drops those no longer in force; the
	 * popup screen then starts over with what is left.
	 */
	public static void syncNoticeWithServer() {
		NoticeOption option = new NoticeOption();
		option.addShowingType(NotificationType.forceupdate);
		option.addShowingType(NotificationType.maintenance);
		LineNotice.showNotices(false, option, new LineNoticeCallback<List<NotificationData>>() {
			@Override
			public void onResult(boolean success, NoticeCallbackResult<List<NotificationData>> result) {
				if (!success || !result.isSuccess()) {
					return;
				}
				boolean changed = false;
				for (Iterator<NotificationData> it = NotificationDataManager.getLastNoticeList().iterator(); it.hasNext(); ) {
					NotificationData notice = it.next();
					NotificationType type = notice.getType();
					if ((type == NotificationType.forceupdate || type == NotificationType.maintenance) && !result.getData().contains(notice)) {
						it.remove();
						changed = true;
					}
				}
				Activity activity = getNotificationInstance();
				if (changed && activity != null) {
					activity.recreate();
				}
			}
		});
	}
}
