/*
 * Shows an offerwall page in the inherited webView and relays video results back to it. onCreate
 * builds the loading dialog and reads url, query and debug from the launching intent. It then
 * creates and registers the event handler and POSTs the query to the url. Results from PlayerView
 * arrive in onActivityResult and reach the handler as a callback name plus the result string.
 */
package com.linecorp.ads.sdk.android;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

@SuppressLint("SetJavaScriptEnabled")
public class Offerwall extends WebviewFixedActivity {

	private final boolean SDK_DEBUG = false;
	public boolean debug = false;

	ProgressDialog pd;
	private String url;
	private String query;
	/**
	 * Built in onCreate around the same webView; onActivityResult hands it the callback chosen
	 * from each PlayerView result.
	 */
	private WebViewOfferwallEventHandler mHandler;

	@SuppressLint("SetJavaScriptEnabled")
	private void intentReceiver() {

		Util.debug(SDK_DEBUG, "");

		Intent intent = getIntent();

		// intent receiver
		// PARAM url, query, debug
		this.url = intent.getStringExtra("url");
		this.query = intent.getStringExtra("query");
		this.debug = intent.getBooleanExtra("debug", false);
	}

	private void openOfferwall() {

		Util.debug(SDK_DEBUG, "");

		try {

			// Each page start shows pd and each finish dismisses it, so pd must exist before
			// openOfferwall runs.
			webView.setWebViewClient(new GingerbreadWebViewClient() {
				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					Offerwall.this.setProgressBarIndeterminateVisibility(true);
					Offerwall.this.pd.show();

				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					Offerwall.this.setProgressBarIndeterminateVisibility(false);
					Offerwall.this.pd.dismiss();
				}

				// Returning false lets the WebView load every link it navigates to itself.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
			});

			Util.debug(SDK_DEBUG, "");
			Util.debug(SDK_DEBUG, "");

			// > Offerwall response
			webView.postUrl(this.url, this.query.getBytes());

			// Reached only when postUrl did not throw; a null url or query ends in the catch
			// below, and no content view is set.
			setContentView(webView);

		} catch (Exception e) {
			Util.debug(debug, "Webview Exception");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Util.debug(SDK_DEBUG, "");

		Bundle bundle = data.getExtras();
		// The requestCode test runs first, so bundle is read only for the player request. A result
		// of "true" from a video played to the end picks successCallback; anything else, such as
		// "false" from the Close button, picks errorCallback.
		if (requestCode == PlayerView.PLAYER_VIEW_CODE && bundle.getString("operation").equals("playerview")) {
			Util.debug(SDK_DEBUG, "");

			// > Player response for offerwall
			if (bundle.getString("result").equals("true")) {
				mHandler.callback(bundle.getString("successCallback"), bundle.getString("result"));
			} else {
				mHandler.callback(bundle.getString("errorCallback"), bundle.getString("result"));
			}
		}

	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.debug(SDK_DEBUG, "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.debug(SDK_DEBUG, "");

		// Progress
		pd = new ProgressDialog(this);
		pd.setMessage("Loading...");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Order matters: url and query must be read and the handler registered before
		// openOfferwall posts the page.
		intentReceiver();

		mHandler = new WebViewOfferwallEventHandler(this, webView);

		setupWebViewHandler(mHandler);

		openOfferwall();
	}
}
