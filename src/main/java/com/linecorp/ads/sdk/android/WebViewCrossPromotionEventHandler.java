/*
 * Gives the cross-promotion page the common bridge unchanged: it adds no methods and only passes
 * its arguments on to WebViewCommonEventHandler.
 */
package com.linecorp.ads.sdk.android;

import android.app.Activity;
import android.webkit.WebView;

/** The bridge of the cross-promotion page. */
public class WebViewCrossPromotionEventHandler extends WebViewCommonEventHandler {
    public WebViewCrossPromotionEventHandler(Activity activity, WebView webView) {
        super(activity, webView);
    }
}
