/*
 * Hosts one WebView for the SDK's pages: onCreate builds it, subclasses call setupWebViewHandler
 * to turn on JavaScript and expose a bridge, and onDestroy destroys it.
 */
package com.linecorp.ads.sdk.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/**
 * An activity around one WebView (made in onCreate) whose page talks to the SDK through a
 * JavaScript bridge.
 */
public class WebviewFixedActivity extends Activity {
    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected final void setupWebViewHandler(WebViewCommonEventHandler handler) {
        webView.getSettings().setJavaScriptEnabled(true);
        // The page sees the handler's @JavascriptInterface methods as the global object
        // LineAdsSdk.
        webView.addJavascriptInterface(handler, "LineAdsSdk");
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
