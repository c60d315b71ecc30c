package com.linecorp.ads.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The JavaScript bridge of the SDK's pages: the page asks for the advertising id, opens the
 * video player or closes itself; callback() hands a result back to a page function.
 */
public class WebViewCommonEventHandler {
    private static volatile String adid;

    protected final Activity activity;
    protected final WebView webView;

    public WebViewCommonEventHandler(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public static void updateADID(String id) {
        adid = id;
    }

    @JavascriptInterface
    public String getADID() {
        return adid;
    }

    /** Plays a video in PlayerView; its result comes back through onActivityResult. */
    @JavascriptInterface
    public void openPlayerView(String url, String successCallback, String errorCallback) {
        Intent intent = new Intent(activity, PlayerView.class);
        intent.putExtra("url", url);
        intent.putExtra("successCallback", successCallback);
        intent.putExtra("errorCallback", errorCallback);
        activity.startActivityForResult(intent, PlayerView.PLAYER_VIEW_CODE);
    }

    @JavascriptInterface
    public void close() {
        activity.finish();
    }

    /** Calls the page function with the result. */
    public void callback(final String function, String result) {
        if (function == null || !function.matches("[A-Za-z0-9_.$]+")) {
            return;
        }
        final String script = "javascript:" + function + "(" + JSONObject.quote(result) + ");";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }
}
