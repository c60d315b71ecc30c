/*
 * Static WebView helpers: one removes a JavaScript bridge on some API levels, the other tests a
 * URL's scheme.
 */
package jp.quatenex.linemanga.android.utils;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

public class WebViewUtils {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static public void removeSearchBoxBridge(WebView webView) {
        if (webView != null) {
            // Runs only on API 11 to 16, above GINGERBREAD_MR1 and below JELLY_BEAN_MR1.
            // removeJavascriptInterface first exists at API 11, as the TargetApi annotation
            // reflects.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
            }
        }
    }

    /**
     * True only for a non-empty URL whose scheme is https in any letter case. Null or empty input
     * gives false.
     */
    static public boolean isHttpsUrl(String url) {
        DebugLog.log("url:%s", url);
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if(uri != null && "https".equalsIgnoreCase(uri.getScheme())){
                result = true;
            }
        }
        return result;
    }
}
