package jp.quatenex.common.android.notice;

/**
 * Events of the notice popups for the host app; each does nothing unless overridden.
 */
public abstract class AbstractLineNoticeListener {

	/** Every notice of the last showNotices call has been shown. */
	public void onFinishShowNotifications() {
	}

	/** A force-update or maintenance notice sent the app to the back. */
	public void onMoveTaskToBack() {
	}
}
