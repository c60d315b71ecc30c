// Stand-in for the book engine's own WebKit browser ("nflifebrowser", a native renderer that
// can't be had): browser UI callbacks (script dialogs, selection, full-screen video).
package com.talbeza.android.nflifebrowser.webkit;

import android.graphics.Bitmap;
import android.view.View;

public class WebChromeClient {
    public interface CustomViewCallback {
        void onCustomViewHidden();
    }

    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return false;
    }

    public void onSelectionStart(WebView view) {
    }

    public void onSelectionMove(WebView view) {
    }

    public void onSelectionDone(WebView view) {
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {
    }

    public void onHideCustomView() {
    }

    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    public View getVideoLoadingProgressView() {
        return null;
    }
}
