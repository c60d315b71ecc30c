/*
 * Builds the page-notice view in code: a WebView that fills the frame, with a close button laid
 * over its top end corner. Both report to the listener inherited from EventPageBaseView. showView
 * starts the load, the WebView client turns each finished load into onReadEvent, and the button
 * turns taps into onClickClose.
 */
package jp.quatenex.common.android.notice.notification.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.res.NoticeLanguage;

/**
 * A page notice: its web page with a close button on top. The page counts as read once it has
 * loaded.
 */
public class EventPageView extends EventPageBaseView {

	private final WebView webView;

	private long noticeId;

	private NotificationType type;

	public EventPageView(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// A load can finish before any listener is set; the event is then dropped, not
				// kept for later.
				if (listener != null) {
					listener.onReadEvent();
				}
			}
		});
		// The WebView is added first because a FrameLayout draws children in the order they are
		// added, so the button added next stays on top of the page.
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Button close = new Button(context);
		// If NoticeLanguage has no text for the key, the button shows the key "close" itself.
		close.setText(NoticeLanguage.getString("close"));
		close.setOnClickListener(v -> {
			if (listener != null) {
				listener.onClickClose();
			}
		});
		addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
	}

	/** The notice this page shows. */
	public void setId(long noticeId) {
		this.noticeId = noticeId;
	}

	public void setType(NotificationType type) {
		this.type = type;
	}

	@Override
	public void showView(String url) {
		webView.loadUrl(url);
	}
}
