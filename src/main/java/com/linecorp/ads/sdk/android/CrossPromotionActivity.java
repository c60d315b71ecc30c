/*
 * Shows promotional HTML in a WebView along with cookies passed in the launching intent. onCreate
 * loads the intent's content against its base URL, and the first finished page injects each cookie
 * through document.cookie in JavaScript; a progress dialog shows from page start to page finish.
 * Pressing back clears session cookies, closes the activity and broadcasts a dismiss action.
 * Results from a player activity started with request code 1 are forwarded to the page's success
 * or error callback.
 */
package com.linecorp.ads.sdk.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONObject;

public class CrossPromotionActivity extends WebviewFixedActivity {
	static final String CrossPromotionActivityDismissBroadCast = "com.linecorp.ads.sdk.android.crosspromotion.dismiss";

	ProgressDialog pd;
    boolean cookieSet = false;
	private WebViewCrossPromotionEventHandler mHandler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = data.getExtras();

		// Only request code 1 with operation "playerview" is handled. A result of "true" selects
		// the success callback name and anything else selects the error callback; the result
		// string is passed in both cases.
		if (requestCode == 1) {
			String op = extras.getString("operation");
			if (op.equals("playerview")) {
				if(extras.getString("result").equals("true")){
					mHandler.callback(extras.getString("successCallback"), extras.getString("result"));
				}
				else{
					mHandler.callback(extras.getString("errorCallback"), extras.getString("result"));
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		CookieManager.getInstance().removeSessionCookie();
		finish();
		Intent broadcastIntent = new Intent(CrossPromotionActivityDismissBroadCast);
		sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.createInstance(this);

		mHandler = new WebViewCrossPromotionEventHandler(this, webView);
		setupWebViewHandler(mHandler);

		Intent intent = getIntent();
		final String baseUrl = intent.getStringExtra("baseUrl");
		final String content = intent.getStringExtra("content");
		final ArrayList<String> cookies = intent.getStringArrayListExtra("cookies");

		// Clears session cookies from an earlier display before this launch's cookies are
		// injected.
		CookieManager.getInstance().removeSessionCookie();

		webView.setWebViewClient(new GingerbreadWebViewClient(this) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// cookieSet makes the injection happen once, on the first finished page, not on
				// later navigations.
				if (!cookieSet) {
					for (String cookie : cookies) {
						webView.loadUrl("javascript: (function() {document.cookie=" + toJsStringLiteral(cookie) + ";})();");
					}
					cookieSet = true;
				}
				setProgressBarIndeterminateVisibility(false);
				pd.dismiss();
			}

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setProgressBarIndeterminateVisibility(true);
                pd.show();
            }
        });

		webView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null);
		setContentView(webView);

		pd = new ProgressDialog(this);
		pd.setMessage("Loading...");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	private static String toJsStringLiteral(String value) {
		return JSONObject.quote(value == null ? "null" : value).replace("%", "\\u0025");
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
}
