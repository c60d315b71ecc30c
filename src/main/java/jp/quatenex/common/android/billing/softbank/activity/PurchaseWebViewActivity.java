package jp.quatenex.common.android.billing.softbank.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.commons.BillingLog;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.model.ConfirmInfo;
import jp.quatenex.common.android.billing.model.ConfirmResult;
import jp.quatenex.common.android.billing.model.Reservation;

import org.apache.http.util.EncodingUtils;

public class PurchaseWebViewActivity extends Activity {

    public static BillingLog log = new BillingLog("billing_plugin_softbank");

    WebView webView;
    /**
     * Stays empty until onCreate copies the value from the reservation, so a cancel with no
     * reservation reports an empty order ID.
     */
    String orderId = "";
    String confirmUrl = "";

    /**
     * 結果通知を呼び出す
     */
    private void finishActivityWithFail() {
        // Only the order ID is set, so every other ConfirmResult field keeps its constructor
        // default.
        BillingManager.getInstance().onCompleteConfirm(
                new ConfirmInfo(PG.SOFTBANK),
                new ConfirmResult(orderId));
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 結果通知を呼び出す
     */
    final void finishActivityWithSuccess(Uri uri) {
        ConfirmResult result = new ConfirmResult(orderId);
        try {
            // Integer.parseInt throws on a missing or non-numeric status. Because status is parsed
            // first, a link such as ?status=abc leaves every other field unset and the catch sets
            // status to 99.
            result.status = Integer.parseInt(uri.getQueryParameter("status"));
            result.returnParam = uri.getQueryParameter("returnParam");
            result.level = uri.getQueryParameter("level");
            // Boolean.parseBoolean yields true only for "true", ignoring case; a missing or any
            // other value gives false.
            result.retry = Boolean.parseBoolean(uri.getQueryParameter("retriable"));
            result.message = uri.getQueryParameter("msg");
            result.errorCode = uri.getQueryParameter("errorCode");
        } catch (Exception e) {
            log.error("PurchaseWebViewActivity parsing error", e);
            result.status = 99;
        }
        log.debug("PurchaseWebViewActivity ConfirmResult " + result);
        BillingManager.getInstance().onCompleteConfirm(
                new ConfirmInfo(PG.SOFTBANK), result);

        setResult(RESULT_OK);
        finish();
    }

    private void initUI() {
        LayoutParams lllp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LinearLayout outBtnLayout = new LinearLayout(this); 
        webView = new WebView(this);
        // JavaScript is on for the confirm page, and its alert() calls are routed through
        // webChromeClient below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Both clients are installed here, before onCreate calls postUrl, so navigations from the
        // first page load are seen.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        outBtnLayout.addView(webView, lllp);

        setContentView(outBtnLayout, lllp);
    }


    WebViewClient webViewClient = new WebViewClient () {
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            log.debug("PurchaseWebViewActivity onPageStarted " + url);
        };
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            log.debug("PurchaseWebViewActivity shouldOverrideUrlLoading " + url);
            Uri uri = Uri.parse(url);
            // Returning true stops the WebView from loading the result URL and ends the activity.
            // Every other URL returns false and loads normally.
            if (isBillingResult(uri)) {
                finishActivityWithSuccess(uri);
                return true;
            }
            return false;
        };


    };


    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                final JsResult result) {
            // Shows the page's alert text in a native dialog. Returning true tells the WebView the
            // alert is handled, and result.confirm() on OK lets the page's script continue.
            new AlertDialog.Builder(view.getContext())
            .setMessage(message)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }
            )
            .setCancelable(true)
            .create()
            .show();
            return true;
        }
    };

    final boolean isBillingResult(Uri uri) {
        Uri resultUri = Uri.parse("purchaseitem://result");
        return (resultUri.getScheme().equalsIgnoreCase(uri.getScheme())
                && resultUri.getHost().equalsIgnoreCase(uri.getHost()));
    }
    public static void startActivity(Context context) {
        // No extras are passed; onCreate reads the reservation from the BillingManager instance,
        // so it must be set before this is called.
        context.startActivity(new Intent(context, PurchaseWebViewActivity.class));
    }

    @Override
    public void onBackPressed() {
        // Back never moves through WebView history; it always ends the purchase as cancelled.
        finishActivityWithFail();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The UI is built before the reservation check, so webView is non-null in onResume even
        // when the activity finishes at once.
        initUI();

        Reservation resv = BillingManager.getInstance().reservation;
        if (resv == null) {
            finishActivityWithFail();
            return;
        }
        confirmUrl = resv.getConfirmUrl();
        orderId = resv.getOrderId();
        StringBuilder param = new StringBuilder();
        // The form body has the shape
        // userHash=<hash>&appStoreCode=GOOGLE&pgCode=<pg>&orderId=<id>, with values appended as
        // they are.
        param.append("userHash=").append(resv.purchaseInfo.userHash)
            .append("&appStoreCode=GOOGLE")
            .append("&pgCode=").append(resv.purchaseInfo.pg.toString())
            .append("&orderId=").append(orderId);

        log.debug("PurchaseWebViewActivity url:" + confirmUrl);
        log.debug("PurchaseWebViewActivity param:" + param.toString());


        log.debug("PurchaseWebViewActivity useragent : " + webView.getSettings().getUserAgentString());
        // postUrl sends the given bytes as the POST body of the request to confirmUrl.
        webView.postUrl(confirmUrl, EncodingUtils.getBytes(param.toString(), "application/x-www-form-urlencoded"));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            try {
                // resumeTimers restarts JavaScript timers for all WebViews in the process.
                // Failures are only logged, so onResume still completes.
                webView.resumeTimers();
            } catch (Exception e) {
                log.error("webview resumeTimers", e);
            }
        }
    }

}
