// Stand-in for the book engine's own WebKit browser ("nflifebrowser", a native renderer that
// can't be had): page load callbacks.
package com.talbeza.android.nflifebrowser.webkit;

public class WebViewClient {
    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedLoadError(WebView view, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
