/*
 * Fetches the unread count for the notice board through LineNotice, stores it in preferences when
 * it differs from the saved value, and tells a listener. requestNewNoticeCount starts the request
 * with this object as the callback, and onResult does the compare and store.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;

public class NoticeCounter implements LineNoticeCallback<BoardNewCount> {
    private final Context context;
    private OnNoticeCounterListener listener;

    public NoticeCounter(Context context, OnNoticeCounterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public final void requestNewNoticeCount() {
        DebugLog.trace();

        LineNotice.getBoardNewCount("notice", this);
    }

    /**
     * A failed request or a failed result returns before any listener call. Otherwise
     * onNewCountChanged fires only after a changed count is written, and onCountChecked fires on
     * every successful result, including an unchanged one.
     */
    @Override
    public void onResult(boolean success, NoticeCallbackResult<BoardNewCount> result) {
        if (!success) {
            return;
        }

        if (!result.isSuccess()) {
            return;
        }

        int oldCount = PrefUtils.getInstance(context).getBbsNoticeNewCount();
        int newCount = result.getData().getNewCount();

        DebugLog.log("oldCount = %d newCount = %d", oldCount, newCount);

        if (oldCount != newCount) {
            PrefUtils prefUtils = PrefUtils.getInstance(context);
            DebugLog.log("newCount = %d", newCount);
            SharedPreferences.Editor editor = prefUtils.preferences.edit();
            editor.putInt("BBS_NOTICE_NEW_COUNT_VER_2", newCount);
            // commit writes synchronously, so the new count is stored before onNewCountChanged
            // runs.
            editor.commit();
            if (listener != null) listener.onNewCountChanged();
        }

        if (listener != null) {
            listener.onCountChecked();
        }
    }

    public interface OnNoticeCounterListener {
        void onNewCountChanged();
        void onCountChecked();
    }
}
