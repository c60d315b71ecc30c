/*
 * Runs an SNS account-linking flow inside a WebView. createIntent passes the start URL. onCreate
 * clears leftover cookies, sets up the WebView and loads the URL only if it is https. The nested
 * WebViewClient shows a progress view while each page loads and sends non-https links to an
 * external browser. It closes the activity when a loaded page URL matches /auth/finish, with
 * RESULT_OK, or /auth/cancel, with no result set.
 */
package jp.quatenex.linemanga.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.Utils;

public class SnsConnectionActivity extends BaseFragmentActivity {
    private final static Pattern AUTH_CALLBACK_PATTERN = Pattern.compile("^https://.+[^/]?/auth/(finish|cancel).*$");
    View progressView;
    private WebView webView;

    public static Intent createIntent(Context context, String url) {
        final Intent intent = new Intent(context, SnsConnectionActivity.class);
        intent.putExtra("snsConnectionUrl", url);
        return intent;
    }

    @Override
    protected void setFullScreen() {
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(jp.linebd.lbdmanga.R.layout.sns_connection_activity);

        final String snsConnectionUrl = getIntent().getStringExtra("snsConnectionUrl");

        //万が一Cookieが残っていたら削除
        CookieManager.getInstance().setCookie(".facebook.com", "c_user=");
        CookieManager.getInstance().setCookie(".facebook.com", "lu=");
        CookieManager.getInstance().setCookie(".facebook.com", "locale=");
        // Session cookies are dropped as well, so the login page starts without a previous
        // session.
        CookieManager.getInstance().removeSessionCookie();

        progressView = findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);

        webView = (WebView)findViewById(R.id.webview);
        WebSettings ws = webView.getSettings();
        // Form data and passwords are not saved and file access is off, while JavaScript stays on
        // for the login pages.
        ws.setSaveFormData(false);
        ws.setSavePassword(false);
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(false);

        webView.setWebViewClient(new SocialConnectionWebViewClient());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 古いバージョンで登録される searchBoxJavaBridge_ を除去する
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        // An empty or non-https start URL shows the default error and closes the activity without
        // loading anything.
        if (SnsConnectionActivity.isHttpsUrl(snsConnectionUrl)) {
            webView.loadUrl(snsConnectionUrl);
        } else {
            Utils.showDefaultError(this);
            finish();
        }

    }

    /**
     * httpsプロトコルにチェック
     *
     * @return httpsのである場合にtrueを返す
     */
    private static boolean isHttpsUrl(String url) {
        DebugLog.d("url:%s", url);

        // A null or empty URL returns false.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        final Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }
        return "https".equalsIgnoreCase(uri.getScheme());
    }

    class SocialConnectionWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
            DebugLog.d("onPageStarted: url=%s", url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (!isHttpsUrl(url)) {
                Utils.openExternalBrowser(SnsConnectionActivity.this, url);
                // Returning true stops the WebView from loading the link itself.
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            DebugLog.d("onPageFinished: url=%s", url);

            final Matcher m = AUTH_CALLBACK_PATTERN.matcher(url);
            if (m.find()) {
                // A finish URL returns RESULT_OK. A cancel URL closes the activity with the
                // default result, which is RESULT_CANCELED unless something else set one.
                if ("finish".equals(m.group(1))) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // cancel
                    finish();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A load error hides the page and shows the default error but leaves the activity
            // open, so the user backs out manually.
            webView.setVisibility(View.INVISIBLE);
            Utils.showDefaultError(SnsConnectionActivity.this);
        }
    }
}
