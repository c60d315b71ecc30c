package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.model.NoticeCallbackResult;

/**
 * Answer of a notice request, on the main thread. success is false when the server could not be
 * reached, and result is then null.
 */
public interface LineNoticeCallback<T> {

	void onResult(boolean success, NoticeCallbackResult<T> result);
}
