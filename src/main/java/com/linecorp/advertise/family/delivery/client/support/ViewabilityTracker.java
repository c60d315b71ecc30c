package com.linecorp.advertise.family.delivery.client.support;

import com.linecorp.advertise.family.runtime.ThreadPools;

import rx.Subscriber;
import rx.Subscription;
import rx.subjects.PublishSubject;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ・노출율 산정: View가 화면내에서 어느정도의 비율로 보이는지 확인하는 곳, 영상광고의 경우 영상 광고의 실행위치를 확인하기 위해 사용합니다.
 * ・Viewability측정: Banner View가 0px이상 화면에 노출이 되었는지 확인하는 곳
 * ・노출 판정은 1000ms 지연 후 다시 확인합니다.
 *
 * 두개의 View가 자신의 현재 위치에 따른 수치를 제공합니다.
 * hostView - 배너위에 놓여져있는 전체 뷰를 의미합니다.
 * targetView - 설정되면 hostView 대신 측정에 사용되는 뷰입니다.
 */
public class ViewabilityTracker {

    /** 호스트 뷰 입니다. */
    private View hostView;

    private Handler handler;

    /**
     * started makes start() and stop() no-ops when repeated. viewPending and exposurePending are
     * true only while a 1000 ms re-check is posted and has neither run nor been cancelled.
     */
    AtomicBoolean started;
    AtomicBoolean viewPending;
    AtomicBoolean exposurePending;

    WindowManager windowManager;

    private Rect clipBounds;

    /** 레이아웃, 스크롤 변경시 틱을 발생시킵니다. */
    PublishSubject<Void> ticker;

    /** OnScrollChangedListener 중복 등록 방지 플래그입니다. */
    boolean scrollListenerAttached;

    /* runnable */
    Runnable viewRunnable;
    Runnable exposureRunnable;
    /**
     * These flags are set once per start and cleared by stop(). visible holds the last value
     * passed to VisibilityListener.
     */
    boolean impressionSent;
    boolean viewSent;
    boolean exposureSent;
    boolean visible;

    /**
     * When set, this view is measured instead of hostView. The percent thresholds always use
     * getTargetView()'s size.
     */
    public View targetView;
    Subscription subscription;

    public interface ViewStateListener {
        void onViewStateChanged();
        void onImpression();
        void onViewableExposure();
    }

    public interface ExposureListener {
        void onExposed();
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private ViewStateListener viewStateListener;
    private ExposureListener exposureListener;
    private VisibilityListener visibilityListener;

    private int exposurePercent;
    private int visibilityPercent;

    /**
     * The WindowManager and ticker are created here; nothing is registered with the view tree
     * until start().
     */
    public ViewabilityTracker(final Context context, final View hostView, Handler handler) {
        this.hostView = hostView;
        this.handler = handler;

        // 초기화
        this.started = new AtomicBoolean(false);
        this.viewPending = new AtomicBoolean(false);
        this.exposurePending = new AtomicBoolean(false);
        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        this.ticker = PublishSubject.create();
    }

    /**
     * started is set first, and update() runs once, so the current position is reported before any
     * layout or scroll tick.
     */
    public final void start() {
        if (started.get()) {
            return;
        }
        started.set(true);

        // 1. 트래킹전 사전 처리
        update();

        // 2. 뷰 리스너 등록
        if (!scrollListenerAttached) {
            scrollListenerAttached = true;
            hostView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
        hostView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // 3. 틱 구독
        this.subscription = ticker
            .throttleLast(100L, TimeUnit.MILLISECONDS, ThreadPools.mainThread())
            .subscribe(new TickSubscriber());
    }

    /**
     * Both tree listeners are removed before state is reset, then posted re-checks are cancelled,
     * so no onViewableExposure or onExposed arrives after stop.
     */
    public final void stop() {
        if (!started.get()) {
            return;
        }
        started.set(false);

        // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older devices need
        // the deprecated name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hostView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        } else {
            hostView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        }
        if (scrollListenerAttached) {
            hostView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
            scrollListenerAttached = false;
        }

        // Clearing these lets the next start() report impression, viewable and exposure again.
        this.impressionSent = false;
        this.viewSent = false;
        this.exposureSent = false;
        this.viewPending.set(false);
        this.exposurePending.set(false);
        this.visible = false;

        if (viewRunnable != null) {
            handler.removeCallbacks(viewRunnable);
            this.viewRunnable = null;
        }
        if (exposureRunnable != null) {
            handler.removeCallbacks(exposureRunnable);
            this.exposureRunnable = null;
        }
        subscription.unsubscribe();
    }

    public final void setViewStateListener(ViewStateListener viewStateListener) {
        this.viewStateListener = viewStateListener;
        // A listener set after start() is checked at once instead of waiting for the next tick.
        // Sent flags are not reset here.
        if (viewStateListener != null && started.get()) {
            update();
        }
    }

    /**
     * percent is the share of each dimension, 0 to 100, that must be visible; see
     * isVisibleEnough.
     */
    public final void setExposureListener(ExposureListener listener, int percent) {
        this.exposureListener = listener;
        this.exposurePercent = percent;
        if (listener != null && started.get()) {
            update();
        }
    }

    public final void setVisibilityListener(VisibilityListener listener, int percent) {
        this.visibilityListener = listener;
        this.visibilityPercent = percent;
        if (listener != null && started.get()) {
            update();
        }
    }

    // view.getViewTreeObserver()#addOnGlobalLayoutListener
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // 레이아웃 계산
            if (!started.get()) {
                return;
            }

            // 틱 이벤트 발생
            ticker.onNext(null);

            // 트래킹 뷰에 스크롤 이벤트 등록 - 중복 등록되지 않게 한다.
            if (!scrollListenerAttached) {
                scrollListenerAttached = true;
                hostView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }
        }
    };

    // Set up a listener so we know if the view's drawing rect changed.
    // view.getViewTreeObserver()#addOnScrollChangedListener
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            // 레이아웃 계산
            if (!started.get()) {
                return;
            }

            // 틱 이벤트 발생
            ticker.onNext(null);
        }
    };

    final void update() {
        // 호스트 뷰의 보이는 영역
        final Rect rect1st1st = getVisibleRect(hostView);
        // 타겟 뷰가 중간에 생길 수 있으므로 타겟뷰를 판별
        final Rect rect1st2nd = targetView != null ? getVisibleRect(targetView) : rect1st1st;
        // All four checks use this one measurement. The delayed checks measure again when their
        // runnable runs.
        final Rect rect = rect1st2nd;
        updateVisibility(rect);
        checkExposure(rect);
        checkImpression(rect);
        checkViewDelayed(rect);
    }

    private void updateVisibility(Rect rect) {
        if (visibilityListener == null) {
            return;
        }
        // The listener is called only on a change. Since visible starts false, the first report
        // after start can only be true.
        boolean curVisible = isVisibleEnough(rect, this.visibilityPercent);
        if (this.visible != curVisible) {
            this.visible = curVisible;
            visibilityListener.onVisibilityChanged(curVisible);
        }
    }

    private void checkImpression(Rect rect) {
        if (viewStateListener == null) {
            return;
        }
        if (impressionSent) {
            return;
        }
        // Any visible pixel counts here; no percentage applies.
        if (hasArea(rect)) {
            viewStateListener.onImpression();
            this.impressionSent = true;
        }
    }

    private void checkViewDelayed(Rect rect) {
        if (viewStateListener == null) {
            return;
        }
        if (viewSent) {
            return;
        }
        // 1. 100% 보이는지 체크, 100%
        final boolean curVisible = isVisibleEnough(rect, 100);
        // Listeners are notified when full visibility differs from the pending state: on first
        // reaching 100%, and on dropping out while a check is pending.
        if (curVisible != this.viewPending.get()) {
            this.viewStateListener.onViewStateChanged();
        }
        // 1. Reset if the condition is false
        if (!curVisible) {
            this.viewPending.set(false);
            if (viewRunnable != null) {
                this.handler.removeCallbacks(viewRunnable);
                viewRunnable = null;
            }
            return;
        }
        // 2. Exit if the condition is pending
        if (viewPending.get() && curVisible) {
            return;
        }
        // 3. Set the condition pending
        this.viewPending.set(true);
        // 4. Arbitrate the condition
        this.viewRunnable = new Runnable() {
            @Override
            public void run() {
                // stop() or a drop below 100% clears viewPending, so this run then does nothing.
                if (viewStateListener == null || !viewPending.get()) {
                    return;
                }

                // 호스트뷰가 아니라 실제 타겟을 바라보도록 한다.
                Rect activeRect = getVisibleRect(getTargetView());
                viewPending.set(false);
                viewRunnable = null;

                // viewSent is set only on success. If the view was no longer fully visible, the
                // next tick that sees 100% posts a new check.
                if (isVisibleEnough(activeRect, 100)) {
                    viewStateListener.onViewableExposure();
                    viewSent = true;
                }
            }
        };
        // Runs on the handler after 1000 ms; the view must still be fully visible then.
        handler.postDelayed(viewRunnable, 1000);
    }

    private void checkExposure(Rect rect) {
        if (exposureListener == null) {
            return;
        }
        if (exposureSent) {
            return;
        }

        // 1. exposurePercent 만큼 보이는지 체크
        final boolean currCondition = isVisibleEnough(rect, exposurePercent);
        exposurePending.get();
        // 1. Reset if the condition is false
        if (!currCondition) {
            this.exposurePending.set(false);
            if (exposureRunnable != null) {
                this.handler.removeCallbacks(exposureRunnable);
                this.exposureRunnable = null;
            }
            return;
        }
        // 2. Exit if the condition is pending
        if (exposurePending.get() && currCondition) {
            return;
        }
        // 3. Set the condition pending
        this.exposurePending.set(true);
        // 4. Arbitrate the condition
        this.exposureRunnable = new Runnable() {
            @Override
            public void run() {
                if (exposureListener == null || !exposurePending.get()) {
                    return;
                }

                // 호스트뷰가 아니라 실제 타겟을 바라보도록 한다.
                Rect activeRect = getVisibleRect(getTargetView());
                exposurePending.set(false);
                exposureRunnable = null;

                // Same rule as the view check, with exposurePercent; onExposed fires at most once
                // per start.
                if (isVisibleEnough(activeRect, exposurePercent)) {
                    exposureListener.onExposed();
                    exposureSent = true;
                }
            }
        };
        handler.postDelayed(exposureRunnable, 1000);
    }

    private View getTargetView() {
        return (this.targetView != null) ? this.targetView : this.hostView;
    }

    /**
     * onNext re-runs update() for every item; onError does nothing.
     */
    private class TickSubscriber  extends Subscriber<Object> {
        @Override
        public final void onNext(Object obj) {
            update();
        }

        @Override
        public final void onCompleted() {
        }

        @Override
        public final void onError(Throwable throwable) {
        }
    }

    private static boolean hasArea(Rect rect) {
        return rect != null && rect.width() > 0 && rect.height() > 0;
    }

    /**
     * Check if rect is visible enough for the given percent.
     */
    final boolean isVisibleEnough(Rect rect, int percent) {
        // 계산을 못하는 경우 계산하지 않습니다.
        if (rect == null) {
            return false;
        }

        // Thresholds come from the target's full size, and each dimension is checked on its own.
        // With percent 50 and a 200x100 view, width >= 100 and height >= 50 pass, which is 25% of
        // the area. Percent 0 accepts any non-null rect, even an empty one.
        View currView = getTargetView();

        float maxWidth = currView.getWidth();
        float maxHeight = currView.getHeight();

        float minWidth = (float) percent / 100 * maxWidth;
        float minHeight = (float) percent / 100 * maxHeight;

        return rect.width() >= minWidth && rect.height() >= minHeight;
    }

    /**
     * Returns visible {@link Rect} of the view if it is visible. Otherwise,
     * returns <b>null</b>.
     *
     * @return visible rect
     */
    final Rect getVisibleRect(View view) {
        // A view that is hidden, or has a hidden ancestor, gives null.
        if (view == null || !view.isShown()) {
            return null;
        }

        List<View> viewStack = new ArrayList<>();
        // Build the stack.
        viewStack.add(view);
        // viewStack ends up root first and the measured view last.
        while (view.getParent() instanceof View) {
            viewStack.add(0, (View) view.getParent());
            view = (View) view.getParent();
        }

        // The Root View
        View rootView = viewStack.get(0);

        // visibleRect
        Rect visibleRect;
        if (clipBounds != null) {
            visibleRect = new Rect(clipBounds);
        } else {
            visibleRect = new Rect(0, 0, rootView.getWidth(), rootView.getHeight());
        }

        final Rect displayFrame = new Rect();
        final Rect offsetRect = new Rect();
        // visibleRect 는 최상위 부모를 기준으로 계속 작아지게 될것입니다.
        for (int index = 0; index < viewStack.size() - 1; index++) {
            // parent holds the next view down the stack; its frame is in the coordinates of
            // viewStack.get(index).
            View parent = viewStack.get(index + 1);

            displayFrame.left = parent.getLeft();
            displayFrame.top = parent.getTop();
            displayFrame.right = parent.getRight();
            displayFrame.bottom = parent.getBottom();

            // 1. 먼저 들어온 100을 최상위 부모의 100이라고 가정하여 나머지 부모의 left ... 를 계산한다.
            if (!visibleRect.intersect(displayFrame)) {
                // No overlap at any level means the view is fully clipped.
                return null;
            }

            // The rect is shifted into that view's own coordinates, including its scroll. Example:
            // root 1080x1920 and a frame from top 1800 to bottom 2100 intersect to 1800..1920,
            // which becomes 0..120 here.
            offsetRect.left = visibleRect.left - displayFrame.left + parent.getScrollX();
            offsetRect.top = visibleRect.top - displayFrame.top + parent.getScrollY();
            offsetRect.right = offsetRect.left + visibleRect.width();
            offsetRect.bottom = offsetRect.top + visibleRect.height();

            // A zero-sized frame can leave an empty rect after intersect; that counts as not
            // visible.
            if (offsetRect.width() <= 0 || offsetRect.height() <= 0) {
                return null;
            }

            // visibleRect 를 갱신한다.
            visibleRect.set(offsetRect);
        }
        // Callers use only width and height. The origin is in the measured view's scrolled
        // coordinates.
        return visibleRect;
    }
}
