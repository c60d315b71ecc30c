package jp.quatenex.common.android.notice.board;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.commons.EscapeUtils;

import org.apache.http.NameValuePair;

/**
 * The notice board: a header (addHeader) over the board's web pages. The host app may subclass it
 * (LineNoticeConfig.setBoardActivity) for its own header and page handling.
 */
public class NoticeBoardActivity extends Activity {

	public static final String EXTRA_URL = "url";

	protected BoardInfo boardInfo;

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boardInfo = LineNoticeConfig.getBoardInfo() != null ? LineNoticeConfig.getBoardInfo() : new BoardInfo();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout top = new LinearLayout(this);
		addHeader(top);
		layout.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(createWebViewClient());
		layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		webView.loadUrl(withParams(getIntent().getStringExtra(EXTRA_URL)));
	}

	/** The board page with the notice parameters of this app and device. */
	private static String withParams(String url) {
		StringBuilder builder = new StringBuilder(url);
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (NameValuePair param : ApiHelper.makeCommonParams()) {
			builder.append(separator).append(param.getName()).append('=').append(EscapeUtils.encodeUrl(param.getValue()));
			separator = '&';
		}
		return builder.toString();
	}

	/** Puts the board's title on top. */
	public void addHeader(LinearLayout top) {
		TextView title = new TextView(this);
		title.setText(boardInfo.headerTitle);
		top.addView(title);
	}

	public NoticeBoardWebViewClient createWebViewClient() {
		return new NoticeBoardWebViewClient();
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Keeps web pages in the board; other links (mail, store, app links) go to the app that takes
	 * them.
	 */
	public class NoticeBoardWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return false;
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (RuntimeException e) {
				// no app takes the link
			}
			return true;
		}
	}
}
