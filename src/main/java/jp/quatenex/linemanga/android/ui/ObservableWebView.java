/*
 * A WebView that coordinates vertical drags with an enclosing scroll view given through
 * setOutsideScrollView, and adds a token header when loading URLs whose host matches stored
 * patterns. With an outer view set, onTouchEvent compares each move's raw Y with the previous one
 * and decides whether the gesture belongs to the outer view. It then cancels or restarts the
 * WebView's own drag, switches scrolling on the outer view on or off, and forwards a copy of each
 * event to it while intercepting. Scroll offset changes go to an optional callback, and loadUrl
 * relies on isLinemangaUrl, which rereads the host patterns from preferences on every call.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class ObservableWebView extends WebView {

    /**
     * Outer scroll view; when non-null it must be a FlingScrollView, because onTouchEvent casts
     * it, and null turns all coordination off.
     */
    private View outsideView;
    /**
     * Raw screen Y of the previous down or move event; a smaller current value means the finger
     * moved up.
     */
    private float lastTouchY;
    /**
     * True while the current gesture is handed to the outer view; cleared on each ACTION_DOWN.
     */
    private boolean intercepting;
    private OnScrollChangedCallback scrollCallback;
    int gestureState = 0;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOutsideScrollView(View outsideView) {
        this.outsideView = outsideView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (outsideView == null) {
            return super.onTouchEvent(event);
        }
        // Captured before the event is rewritten below, so the copy forwarded to the outer view
        // keeps the original action.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                gestureState = 0;
                lastTouchY = event.getRawY();
                intercepting = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Finger moving up, which drags the page content toward its end.
                if (event.getRawY() < lastTouchY) {
                    // Exact-equality bottom test, e.g. scrollY 900 + height 600 equals
                    // contentHeight 1000 × scale 1.5 = 1500; the tolerant version is isAtBottom.
                    boolean atBottom = (getScrollY() + getHeight() == (int) (getContentHeight() * getScale()))
                            || (computeVerticalScrollRange() - getHeight() == getScrollY());
                    // Hands the gesture over when the outer view is not at its bottom, or is at
                    // its bottom while its own scrollY is 0.
                    if (atBottom && (!((FlingScrollView) outsideView).isAtBottom()
                            || (((FlingScrollView) outsideView).isAtBottom() && ((FlingScrollView) outsideView).getScrollY() == 0))) {
                        requestDisallowInterceptTouchEvent(true);
                        // Sending ACTION_CANCEL stops the WebView's own drag before the outer view
                        // is allowed to scroll.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        intercepting = true;
                        super.onTouchEvent(event);
                        ((FlingScrollView) outsideView).setEnableScrolling(true);
                    } else if (intercepting) {
                        intercepting = false;
                        // Rewriting the event as ACTION_DOWN restarts the WebView's drag from the
                        // current finger position when control comes back to it.
                        event.setAction(MotionEvent.ACTION_DOWN);
                        super.onTouchEvent(event);
                        ((FlingScrollView) outsideView).setEnableScrolling(false);
                    }
                } else {
                    boolean atTop = isAtTop() || ((FlingScrollView) outsideView).isAtTop();
                    // Since atTop includes isAtTop(), this reduces to: intercept when the WebView
                    // is at its top or the outer view is not at its top.
                    if (isAtTop() || !atTop) {
                        requestDisallowInterceptTouchEvent(true);
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        intercepting = true;
                        super.onTouchEvent(event);
                        ((FlingScrollView) outsideView).setEnableScrolling(true);
                    } else if (intercepting) {
                        intercepting = false;
                        event.setAction(MotionEvent.ACTION_DOWN);
                        super.onTouchEvent(event);
                        ((FlingScrollView) outsideView).setEnableScrolling(false);
                    }
                }
                // Updated on every move so direction is judged step by step, not from the initial
                // touch.
                lastTouchY = event.getRawY();
                break;
        }

        // The copy carries fresh timestamps, raw screen coordinates and meta state 0.
        if (outsideView != null && intercepting) {
            long now = SystemClock.uptimeMillis();
            MotionEvent outsideEvent = MotionEvent.obtain(now, now, action, event.getRawX(),
                    event.getRawY(), 0);
            outsideView.onTouchEvent(outsideEvent);
        }
        // The event may have been rewritten to CANCEL or DOWN above, so the WebView receives that
        // rewritten action here.
        return super.onTouchEvent(event);
    }

    /**
     * Allows a 10 px tolerance, e.g. scrollY 892 + height 600 − 1500 = −8 still counts as bottom.
     */
    public final boolean isAtBottom() {
        DebugLog.debug("view.getScrollY=%s getHeight=%s getContentHeight=%s getScale=%s computeVerticalScrollRange=%s",
                getScrollY(), getHeight(), getContentHeight(), getScale(), computeVerticalScrollRange());
        return (Math.abs(getScrollY() + getHeight() - getContentHeight() * getScale()) <= 10)
                || (Math.abs(computeVerticalScrollRange() - getHeight() - getScrollY()) <= 10);
    }

    public final boolean isAtTop() {
        return getScrollY() == 0;
    }

    /**
     * Exposes the protected computeVerticalScrollRange to callers.
     */
    public final int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollCallback != null) {
            // t is the new vertical scroll offset in pixels.
            scrollCallback.onScrolled(t);
        }
    }

    public void setOnScrollChangedCallback(final OnScrollChangedCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    @Override
    public void loadUrl(String url) {
        // Matching URLs carry the stored token in the X-LINE-MANGA-TOKEN header; all others load
        // unchanged.
        if (isLinemangaUrl(url)) {
            Map<String, String> header = new HashMap<>();
            header.put("X-LINE-MANGA-TOKEN", PrefUtils.getInstance(getContext()).getToken());
            loadUrl(url, header);
        } else {
            super.loadUrl(url);
        }
    }

    /**
     * Returns false for a null context, an empty URL or any scheme other than https. Patterns are
     * stored as one string split on "__", so "p1__p2" gives p1 and p2, each a regex that must
     * match the whole host.
     */
    private boolean isLinemangaUrl(String baseUrl) {
        if (getContext() == null || TextUtils.isEmpty(baseUrl)) {
            return false;
        }
        Uri url = Uri.parse(baseUrl);
        if (!"https".equals(url.getScheme())) {
            // 無駄な検索を省く
            return false;
        }
        String domainString = PrefUtils.getInstance(getContext()).preferences.getString("linemangaDomain", null);
        List<String> domains;
        if (!TextUtils.isEmpty(domainString)) {
            domains = Arrays.asList(domainString.split("__"));
        } else {
            domains = new ArrayList<>();
        }

        if (CollectionUtils.isNotEmpty(domains)) {
            String checkHost = url.getHost();
            for (String domainPattern : domains) {
                try {
                    // A malformed pattern or a null host throws here; the exception is caught and
                    // the loop moves on to the next pattern.
                    boolean isMatch = checkHost.matches(domainPattern);
                    if (isMatch) {
                        return true;
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * スクロールを検知するためのインターフェース。
     * スクロール位置を通知する。
     */
    public interface OnScrollChangedCallback {

        /**
         * Receives the new vertical offset t from onScrollChanged.
         */
        void onScrolled(int t);
    }
}
