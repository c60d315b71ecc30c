package com.linecorp.ads.sdk.android;

import android.app.Activity;
import android.webkit.WebView;

/** The bridge of the offer wall page. */
public class WebViewOfferwallEventHandler extends WebViewCommonEventHandler {
    public WebViewOfferwallEventHandler(Activity activity, WebView webView) {
        super(activity, webView);
    }
}
