package jp.quatenex.common.android.notice.notification;

/**
 * Settings of the popup screen. orientation is a ActivityInfo.SCREEN_ORIENTATION_* value, or -1
 * to keep the activity's own.
 */
public final class NotificationConfig {

	private static int orientation = -1;

	private NotificationConfig() {
	}

	public static int getOrientation() {
		return orientation;
	}

	public static void setOrientation(int orientation) {
		NotificationConfig.orientation = orientation;
	}
}
