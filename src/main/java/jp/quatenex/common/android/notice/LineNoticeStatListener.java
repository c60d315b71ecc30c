package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.notification.model.NotificationType;

/**
 * Told when a notice is displayed, for the host app's own statistics.
 */
public interface LineNoticeStatListener {

	void onDisplayPopup(long noticeId, NotificationType type);
}
