package jp.quatenex.common.android.notice.notification.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Full-screen view of a page notice. It tells its listener when the page has been read and when
 * the user closes it.
 */
public abstract class EventPageBaseView extends FrameLayout {

	public interface EventPageListener {
		void onReadEvent();

		void onClickClose();
	}

	protected EventPageListener listener;

	protected EventPageBaseView(Context context) {
		super(context);
	}

	public void setEventListener(EventPageListener listener) {
		this.listener = listener;
	}

	public abstract void showView(String url);
}
