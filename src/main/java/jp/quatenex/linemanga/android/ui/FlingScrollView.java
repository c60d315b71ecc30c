/*
 * Wraps ScrollView so that flings can be turned off and scrolling can be blocked. Listeners hear
 * about touch release, flings, scroll movement, settling, and pulls past the top or bottom.
 * dispatchTouchEvent records where each gesture starts and whether the finger has left a 15 dp
 * radius; onInterceptTouchEvent and onTouchEvent act on that state, and onTouchEvent tracks
 * touching and flung. onScrollChanged debounces movement to detect when scrolling stops. The top
 * and bottom pull events fire only once an inner LineMangaWebView has been set through
 * setInnerViewer.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import jp.quatenex.linemanga.android.utils.DebugLog;

/**
 * 他とは違う挙動のScrollView
 * フリックとタッチでスクロールがキャンセル出来る
 */
public class FlingScrollView extends ScrollView {

    /**
     * Cleared by setIsFling(false), and set back to true by every down event that reaches
     * onTouchEvent past its early return.
     */
    private boolean flingEnabled = true;
    /**
     * True once a fling has started in this gesture. It stops onTouchEvent from reporting settled
     * on release, because the scroll is still moving then.
     */
    private boolean flung;
    /**
     * When true, the next non-down event that reaches onTouchEvent is rewritten as a down.
     */
    private boolean actionReset;
    private boolean touching;
    private boolean scrolled;

    private OnScrollListener scrollListener;

    /**
     * このクラスからスクロールを許可するかどうか
     */
    private boolean scrollingEnabled = true;

    private Runnable scrollCheckRunnable;

    /**
     * True while the current gesture stays within 15 dp of the down point, false once it goes
     * farther.
     */
    boolean moved;
    private PointF touchDownPoint = new PointF();
    private boolean operatingByView;
    private long lastTouchTime;
    private boolean webViewAtTopOnDown;
    private boolean atEndOnDown;
    private LineMangaWebView innerViewer;

    public FlingScrollView(Context context) {
        super(context);
    }

    public FlingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void fling(int velocityY) {
        if (scrollListener != null) {
            scrollListener.onFling(velocityY);
        }
        if (flingEnabled) {
            super.fling(velocityY);
            flung = true;
        }
    }

    /**
     * Disabling fling while no finger is down feeds a synthetic down and up through onTouchEvent,
     * as a tap would, to stop a scroll that is still running.
     */
    public void setIsFling(boolean flung) {
        flingEnabled = flung;
        if (!flingEnabled && !this.touching) {
            final long now = SystemClock.uptimeMillis();
            final MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
            this.onTouchEvent(event);
            event.setAction(MotionEvent.ACTION_UP);
            this.onTouchEvent(event);
            event.recycle();
        }
    }

    public void setInnerViewer(LineMangaWebView innerViewer) {
        this.innerViewer = innerViewer;
    }

    /**
     * このクラスからのスクロールを許可するかどうか
     */
    public void setEnableScrolling(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    /**
     * スクロールなどの操作が他のViewからの操作中か否か
     */
    public void setIsOperatingByView(boolean enabled) {
        operatingByView = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastTouchTime = System.currentTimeMillis();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Both flags are captured at the down, so a pull event can only fire if the view
                // was already at that edge when the gesture started.
                webViewAtTopOnDown = innerViewer != null && innerViewer.canGoBack() && isAtTop();
                atEndOnDown = innerViewer != null && innerViewer.canGoForward() && isAtBottom();
                actionReset = true;
                moved = true;
                touchDownPoint.x = ev.getX();
                touchDownPoint.y = ev.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (moved && scrollListener != null) {
                    scrollListener.onTouchRelease();
                }
                if (innerViewer != null) {
                    // Fires onReachedTop for a downward drag of more than 40 dp that began and
                    // ended at the top while the inner viewer can go back. At density 3, a 150 px
                    // drag is 50 dp and qualifies.
                    if (innerViewer.canGoBack() && isAtTop() && webViewAtTopOnDown && toDp(ev.getY() - touchDownPoint.y) > 40 && scrollListener != null) {
                        scrollListener.onReachedTop();
                    }
                    DebugLog.debug("isWebViewApproximatelyScrollToBottom=%s isBottom=%s mIsPositionAtEndOnActionDown=%s move=%s",
                            innerViewer.canGoForward(), isAtBottom(), atEndOnDown, toDp(ev.getY() - touchDownPoint.y));
                    // Mirror of the top case: an upward drag of more than 40 dp (a Y difference
                    // below -40) while at the bottom, with an inner viewer that can go forward.
                    if (innerViewer.canGoForward() && isAtBottom() && atEndOnDown && toDp(ev.getY() - touchDownPoint.y) < -40 && scrollListener != null) {
                        scrollListener.onReachedBottom();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (System.currentTimeMillis() - lastTouchTime < 1000) {
                    final float startX = touchDownPoint.x;
                    final float startY = touchDownPoint.y;
                    final float endX = ev.getX();
                    final float endY = ev.getY();

                    final float dx = startX - endX;
                    final float dy = startY - endY;
                    // Straight-line distance from the down point in pixels, converted to dp for
                    // the 15 dp threshold.
                    final float radian = (float) Math.sqrt(dx * dx + dy * dy);
                    final float move = toDp(radian);
                    final float SCREEN_SHAKING_MARGINE_DP = 15;
                    if (move < SCREEN_SHAKING_MARGINE_DP) {
                        moved = true;
                        break;
                    }
                }
                moved = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes the gesture from children only when the view is scrolled away from the top and the
        // finger has moved past the 15 dp radius.
        return getScrollY() > 0 && !moved;
    }

    private float toDp(float px) {
        return px / getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollingEnabled || operatingByView) {
            return false;
        }

        // The first non-down event after a down or a cancel is handed to ScrollView as a down, so
        // it restarts its gesture from the current position. actionReset stays set while the event
        // is itself a down, so this happens to the first move after every down.
        if (actionReset && ev.getAction() != MotionEvent.ACTION_DOWN) {
            ev.setAction(MotionEvent.ACTION_DOWN);
            actionReset = false;
        }

        boolean result = false;
        // Exceptions thrown by ScrollView are swallowed, and the event is reported as not handled.
        try {
            result = super.onTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                flingEnabled = true;
                flung = false;
                touching = true;
                break;
            }
            case MotionEvent.ACTION_UP: {

                // A release without a fling means the scroll stops here. After a fling, settling
                // is reported instead by the delayed check in onScrollChanged.
                if (!flung && scrollListener != null) {
                    scrollListener.onScrollSettled(this);
                }
                touching = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                scrolled = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                actionReset = true;
                break;
            }

        }
        // Reaching here means scrollingEnabled is true, so the event is reported as consumed.
        return scrollingEnabled || result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every vertical change cancels and reposts a 10 ms check, so the check only runs once no
        // change has arrived for 10 ms. It reports settled only for a touch-driven scroll whose
        // finger is already up.
        if (Math.abs(oldt - t) > 0) {
            if (scrollCheckRunnable != null) {
                removeCallbacks(scrollCheckRunnable);
            }
            scrollCheckRunnable = new Runnable() {
                @Override
                public void run() {
                    if (scrolled && !touching && scrollListener != null) {
                        scrollListener.onScrollSettled(FlingScrollView.this);
                    }
                    scrolled = false;
                    scrollCheckRunnable = null;
                }
            };
            postDelayed(scrollCheckRunnable, 10);
        }
        if (scrollListener != null) {
            // onScrollUpdate fires only for movement without a finger down, such as a fling, while
            // onScrolled gets every change.
            if (!touching) {
                scrollListener.onScrollUpdate(this);
            }
            scrollListener.onScrolled(t);
        }
    }

    public OnScrollListener getOnScrollListener() {
        return scrollListener;
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public final boolean isAtBottom() {
        // Needs at least one child. diff is the distance from the visible bottom edge to the last
        // child's bottom: a child bottom of 2000 with height 800 and scrollY 1200 gives 0, which
        // counts as at the bottom.
        View view = this.getChildAt(this.getChildCount() - 1);
        int diff = (view.getBottom() - (this.getHeight() + this.getScrollY()));
        DebugLog.debug("view.getBottom=%s getHeight=%s getScrollY=%s", view.getBottom(), this.getHeight(), this.getScrollY());
        return diff <= 0;
    }

    public final boolean isAtTop() {
        return getScrollY() == 0;
    }

    /**
     * タッチ開始/スクロール終了時のイベント処理を行うリスナー
     */
    public interface OnScrollListener {
        /**
         * ユーザによるタッチが離されたときのイベント
         */
        void onTouchRelease();

        /**
         * フリック発生時のイベント
         *
         * @param velocityY フリック時の速度
         */
        void onFling(int velocityY);

        /**
         * スクロールが発生したときのイベント
         *
         * @param scrollView スクロールが発生したScrollView
         */
        void onScrollUpdate(FlingScrollView scrollView);

        /**
         * スクロールが発生したときのイベント
         *
         * @param scrollY 縦方向のスクロール量
         */
        void onScrolled(int scrollY);

        /**
         * スクロールの速度が0になったときのイベント
         */
        void onScrollSettled(FlingScrollView scrollView);

        void onReachedTop();

        void onReachedBottom();
    }


}
