/*
 * Hosts a WebView together with a progress bar and an error view, and routes navigation,
 * JavaScript dialogs, progress and errors to optional listeners. init inflates the layout,
 * configures settings and the user agent, and installs the key listener, DefaultWebViewClient and
 * DefaultWebChromeClient. The view client decides for each link whether it loads inside, goes to
 * an intent handler, or opens elsewhere, with isForIab choosing the host rule; it also swaps the
 * web, error and progress views as pages start, finish or fail. The chrome client shows native
 * dialogs for alert and confirm, and keeps the JavaScript result in pendingJsResult until a button
 * or a dismissal answers it.
 */
package jp.quatenex.linemanga.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.WebViewActivity;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class LineMangaWebView extends FrameLayout {

    /**
     * Dialog currently shown for a JavaScript alert or confirm; it is set to null when dismissed.
     */
    Dialog alertDialog;

    @InjectView(R.id.line_manga_webview_webview) public ObservableWebView mWebView;
    @InjectView(R.id.line_manga_webview_progress) ProgressBar mProgressBar;
    @InjectView(R.id.line_manga_webview_error) View mErrorView;

    /**
     * Result the page is waiting on. It is nulled after the first answer, so confirm and cancel
     * are never both sent for one result.
     */
    JsResult pendingJsResult;
    private Context context;
    private ShouldOverrideUrlLoadingListener shouldOverrideUrlLoadingListener;
    private WebViewLoadingStatusListener loadingStatusListener;
    private JsCloseWindowListener jsCloseWindowListener;
    private boolean ignoreBackKey;
    private DefaultWebViewClientListener defaultWebViewClientListener;
    /**
     * When true, showProgressBar does nothing. It is set by a context that listens for loading
     * status, or by the layout attribute.
     */
    private boolean forbiddenProgressBar;
    /**
     * Selects the host rule in shouldOverrideUrlLoading: the LineManga host check when true, the
     * white list when false.
     */
    private boolean isForIab;

    public LineMangaWebView(Context context) {
        super(context);
        this.context = context;
        init(context, null);
    }

    public LineMangaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    public LineMangaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(final Context context, AttributeSet attrs) {
        inflate(context, jp.linebd.lbdmanga.R.layout.line_manga_webview, this);
        ButterKnife.inject(this);

        // A hosting context that implements the listener takes over progress display, so the
        // built-in bar is suppressed.
        if (context instanceof WebViewLoadingStatusListener) {
            loadingStatusListener = (WebViewLoadingStatusListener) context;
            setForbiddenProgressBar(true); // プログレスバーは、この人に任せる
        }

        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        String userAgent = LineManga.getUserAgent();
        // タブレットではタブレット用UAを使う
        if (Utils.isTablet(context)) {
            webSettings.setUserAgentString(userAgent);
        } else {
            // Non-tablet devices get " Mobile" appended to the shared user agent.
            webSettings.setUserAgentString(userAgent + " Mobile");
        }
        mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mWebView.setOnKeyListener(new OnWebViewKeyListener());

        mWebView.setWebViewClient(new DefaultWebViewClient());
        mWebView.setWebChromeClient(new DefaultWebChromeClient());
        
		// Removes the interface with this name on API levels below 17.
		if (Build.VERSION.SDK_INT < 17) {
			mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		}

        // set it to focus to intercept the back button
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        // Requesting focus lets the key listener receive the back key.
        mWebView.requestFocus(View.FOCUS_DOWN);

        // Attribute index 0 of the styleable overrides forbiddenProgressBar, so a layout can
        // re-enable the bar even after a listening context disabled it.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LineMangaWebView, 0, 0);
        if (attributes.hasValue(0)) {
            forbiddenProgressBar = attributes.getBoolean(0, false);
        }
        attributes.recycle();

        // This runs after the attribute is read, so the final flag decides whether the bar is
        // visible at first.
        showProgressBar();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resume and pause follow attach and detach. Exceptions are swallowed and printed only
        // when debugging is enabled.
        try {
            if (mWebView != null) {
                mWebView.onResume();
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (mWebView != null) {
                mWebView.onPause();
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    public void setShouldOverrideUrlLoadingListener(ShouldOverrideUrlLoadingListener shouldOverrideUrlLoadingListener) {
        this.shouldOverrideUrlLoadingListener = shouldOverrideUrlLoadingListener;
    }

    /**
     * Empty URLs are ignored. Other URLs load only when they pass the white list or the LineManga
     * host check; otherwise only the default error is shown.
     */
    public final void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (Utils.isWhiteListedHost(getContext(), url) || Utils.isLineMangaHost(getContext(), url)) {
            mWebView.loadUrl(url);
        } else {
            Utils.showDefaultError(getContext());
        }
    }

    public void setIsForIab (boolean isIab) {
        this.isForIab = isIab;
    }

    /**
     * Accepts only strings that start with "javascript:". Below API level 19 they run through
     * loadUrl; from 19 they run through evaluateJavascript, and the result is discarded.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void runJavascript(String javascriptUri) {
        if (TextUtils.isEmpty(javascriptUri)) {
            return;
        }
        if (!javascriptUri.startsWith("javascript:")) {
            Utils.showDefaultError(getContext());
            return;
        }
        if (mWebView != null) {
	        if (Build.VERSION.SDK_INT < 19) {
	            mWebView.loadUrl(javascriptUri);
	        }
			else {
				mWebView.evaluateJavascript(javascriptUri, null);
			}
        }
    }

    public String getUrl() {
        return mWebView.getUrl();
    }

    public void setForbiddenProgressBar(boolean forbiddenProgressBar) {
        this.forbiddenProgressBar = forbiddenProgressBar;
    }

    private void showProgressBar() {
        if (forbiddenProgressBar) {
            return;
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels the pending JS alert/confirm result, if any.
     */
    final void cancelJsResult() {
        if (pendingJsResult != null) {
            pendingJsResult.cancel();
            pendingJsResult = null;
        }
    }

    public void setIsIgnoreBackKey(boolean ignoreBackKey) {
        this.ignoreBackKey = ignoreBackKey;
    }

    public void setDefaultWebViewClientListener(DefaultWebViewClientListener defaultWebViewClientListener) {
        this.defaultWebViewClientListener = defaultWebViewClientListener;
    }

    public void setJsCloseWindowListener(JsCloseWindowListener jsCloseWindowListener) {
        this.jsCloseWindowListener = jsCloseWindowListener;
    }

    ////////
    // BEGIN : delegate WebView method with null check
    ////////
    public int getContentHeight() {
        // Without the inner view, these delegates fall back to neutral values: this frame's own
        // height, scroll 0, scale 1 and range 0.
        return mWebView != null ? mWebView.getContentHeight() : getHeight();
    }

    public int getWebViewScrollY() {
        return mWebView != null ? mWebView.getScrollY() : 0;
    }

    public float getScale() {
        return mWebView != null ? mWebView.getScale() : 1.f;
    }

    public void setOutsideScrollView(View scrollView) {
        if (mWebView != null) {
            mWebView.setOutsideScrollView(scrollView);
        }
    }

    public void setOnScrollChangedCallback(ObservableWebView.OnScrollChangedCallback onScrollChangedCallback) {
        if (mWebView != null) {
            mWebView.setOnScrollChangedCallback(onScrollChangedCallback);
        }
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
        if (mWebView != null) {
            mWebView.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
        }
    }

    public final void scrollWebViewTo(int yValue) {
        if(mWebView != null) {
            mWebView.scrollTo(0, yValue);
        }
    }

    /**
     * Reports the inner view's isAtTop result rather than its history; false when there is no
     * inner view.
     */
    public final boolean canGoBack() {
        return mWebView != null ? mWebView.isAtTop() : false;
    }

    /**
     * Reports the inner view's isAtBottom result; false when there is no inner view.
     */
    public final boolean canGoForward() {
        return mWebView != null ? mWebView.isAtBottom() : false;
    }

    public final int getScrollRange() {
        return mWebView != null ? mWebView.getVerticalScrollRange() : 0;
    }
    ////////
    // END : delegate WebView method with null check
    ////////

    @OnClick(2131231515)
    void retry() {}

    /**
     * Acts only on key-up, and only when back keys are not ignored. Back moves through history
     * when possible and is consumed; every other case is left to default handling.
     */
    class OnWebViewKeyListener implements OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_UP || ignoreBackKey) {
                return false;
            }

            WebView webView = (WebView) v;

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Handles each navigation and the page lifecycle; shouldShowError carries state from page
     * start to page finish.
     */
    class DefaultWebViewClient extends WebViewClient {

        /**
         * Set from the app's mobileConnected flag at page start; false makes onPageFinished show
         * the error view. A received error sets it to true so that onPageFinished does not show
         * the error a second time.
         */
        private boolean shouldShowError = true;
        /**
         * Throttle for app-scheme URLs; its checkInterval result decides whether a URL is
         * swallowed.
         */
        private CheckIntervalBoolean checkInterval = new CheckIntervalBoolean();

        /**
         * Always returns true, so the WebView never loads a URL by itself; in-app loads go through
         * view.loadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // for external components
            if (shouldOverrideUrlLoadingListener != null
                    && shouldOverrideUrlLoadingListener.shouldOverride(view, url)) {
                // An external listener that claims the URL ends handling here.
                return true;
            }

            final String lineMangaScheme = getContext().getString(jp.linebd.lbdmanga.R.string.scheme);
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                // App-scheme URLs are swallowed when the interval check reports true; otherwise
                // they continue to the intent and host checks below.
                if (url.startsWith(lineMangaScheme)) {
                    if (checkInterval.checkInterval()) {
                        // 連続して複数回URLを処理する場合、全てのリクエストを処理しない。
                        return true;
                    }
                    // ミッションイベント
                    if ("mission_event2".equals(uri.getHost())) {
                        AppConfig.isFeatureEnabled();
                    }
                    // 読む
                    if ("viewer".equals(uri.getHost())) {
                        AppConfig.isFeatureEnabled();
                    }
                }
                // Android Intent Url
                if (url.startsWith("intent")) {
                    // webView is activity's context
                    if (getContext() instanceof Activity) {
                        // Intent URLs are consumed in every case, but they are opened only when
                        // the context is an Activity.
                        Utils.openIntentUri(getContext(), url);
                    }
                    return true;
                }
            }

            // Because && binds tighter than ||, the test reads (not in-app browser and
            // white-listed) or (in-app browser and LineManga host), and passing URLs load in
            // place. Example: with isForIab true, a white-listed host that fails the LineManga
            // check goes to the external browser.
            if (!isForIab && Utils.isWhiteListedHost(getContext(), url)
                    || isForIab && Utils.isLineMangaHost(getContext(), url)) {
                view.loadUrl(url);
            } else {
                if (isForIab) {
                    Utils.openExternalBrowser(getContext(), url);
                    // In in-app-browser mode, a rejected URL opens externally and a hosting
                    // WebViewActivity is finished.
                    if (context instanceof WebViewActivity) {
                        ((WebViewActivity)context).finish();
                    }
                } else {
                    // 外部ブラウザで開く
                    Utils.openUrl(getContext(), url);
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new load restores the web view and hides any error view left by an earlier
            // failure.
            if (mWebView != null && mErrorView != null) {
                mWebView.setVisibility(View.VISIBLE);
                mErrorView.setVisibility(View.GONE);
            }

            showProgressBar();

            if (defaultWebViewClientListener != null) {
                defaultWebViewClientListener.onPageStarted(view, url);
            }

            shouldShowError = LineManga.getInstance().mobileConnected;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bar is hidden on finish even when forbiddenProgressBar kept it from showing.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            if (!shouldShowError) {
                showError();
            } else {
                // Contact pages get line info injected only when no pending error was flagged.
                if (LanUtils.isContactUrl(url)) {
                    LanUtils.injectLineInfo(getContext(), view);
                }
            }

            if (defaultWebViewClientListener != null) {
                defaultWebViewClientListener.onPageFinished();
            }

            if (loadingStatusListener != null) {
                loadingStatusListener.onPageFinished(view);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Marks the error as already shown before showing it, so onPageFinished for the same
            // load skips it.
            super.onReceivedError(view, errorCode, description, failingUrl);
            shouldShowError = true;
            showError();
        }

        /**
         * Swaps the web view for the error view, shows the default error, and reports progress 0
         * to the loading listener so that its indicator resets.
         */
        private void showError() {
            if (mWebView != null && mErrorView != null) {
                mWebView.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }

            Utils.showDefaultError(getContext());

            if (defaultWebViewClientListener != null) {
                defaultWebViewClientListener.onLoadError();
            }

            if (loadingStatusListener != null) {
                loadingStatusListener.onProgress(0);
            }
        }
    }

    /**
     * Implemented by a hosting context to drive its own progress display; init picks it up
     * automatically.
     */
    public interface WebViewLoadingStatusListener {
        void onProgress(int newProgress);
        void onPageFinished(WebView view);
    }

    public interface DefaultWebViewClientListener {
        void onPageFinished();
        void onPageStarted(WebView view, String url);
        void onLoadError();
    }

    public interface ShouldOverrideUrlLoadingListener {
        boolean shouldOverride(WebView view, String url);
    }

    public interface JsCloseWindowListener {
        void onJsCloseWindow();
    }

    /**
     * Answers JavaScript dialogs with native dialogs and forwards progress and window-close
     * events.
     */
    class DefaultWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning true at the end tells the WebView the dialog is handled here, so the page
            // waits until pendingJsResult is confirmed or cancelled.
            pendingJsResult = result;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A press other than the positive one cancels the result.
                    if (which != DialogInterface.BUTTON_POSITIVE) {
                        cancelJsResult();
                        return;
                    }
                    if (pendingJsResult != null) {
                        pendingJsResult.confirm();
                        pendingJsResult = null;
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelJsResult();
                }
            });
            alertDialog = builder.create();
            // Dismissal by any route cancels the result. After OK the result has already been
            // nulled, so cancelJsResult does nothing then.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancelJsResult();
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
            alertDialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Same flow as onJsAlert: OK confirms, while cancel or dismissal cancels.
            pendingJsResult = result;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which != DialogInterface.BUTTON_POSITIVE) {
                        cancelJsResult();
                        return;
                    }
                    if (pendingJsResult != null) {
                        pendingJsResult.confirm();
                        pendingJsResult = null;
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelJsResult();
                }
            });
            alertDialog = builder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancelJsResult();
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
            alertDialog.show();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress goes only to the loading listener; the built-in bar is toggled only by page
            // start, finish and error.
            if (loadingStatusListener != null) {
                loadingStatusListener.onProgress(newProgress);
            }
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);

            // Lets a host react when the page's script closes the window.
            if (jsCloseWindowListener != null) {
                jsCloseWindowListener.onJsCloseWindow();
            }
        }
    }
}
