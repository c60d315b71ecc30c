/*
 * Turns RecyclerView scroll callbacks into onTopReached and onBottomReached events for a
 * LinearLayoutManager list. Each callback infers a direction by comparing the first visible
 * position with the last one seen. When that position is unchanged, it compares the first child's
 * top offset instead. Backward motion resets a signed streak counter and reports top when item 0
 * sits within 20px above the padding. Forward streaks report bottom. Drag start and idle
 * transitions are forwarded once each to scrollEvent.
 */
package jp.quatenex.linemanga.android.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

public abstract class NavBarHookRecycleViewScrollListener extends RecyclerView.OnScrollListener {
    private int scrollCount;
    private int threshold;
    private int lastFirstVisible;
    private int lastOffset;

    private Runnable pendingRunnable = new Runnable() {

        @Override
        public void run() {
        }
    };

    public NavBarHookRecycleViewScrollListener(int threshold) {
        this.threshold = threshold;
        reset();
    }

    /**
     * lastFirstVisible -1 makes the first event with a visible item count as forward motion.
     */
    public final void reset() {
        lastFirstVisible = -1;
        lastOffset = 0;
        scrollCount = 0;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // With no children there is no first child to measure, so the event leaves the saved state
        // untouched.
        if (recyclerView.getChildCount() == 0) {
            return;
        }

        // The cast assumes a LinearLayoutManager; any other layout manager throws here.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView.removeCallbacks(pendingRunnable);
        int direction = 0;

        int currentFirstVisible = layoutManager.findFirstVisibleItemPosition();

        if (currentFirstVisible > lastFirstVisible) {
            direction = 1;
        } else if (currentFirstVisible < lastFirstVisible) {
            direction = -1;
        } else {
            int currentOffset = recyclerView.getChildAt(0).getTop();
            // A positive offset means the first child moved up, so the content advanced.
            int offset = lastOffset - currentOffset;
            direction = offset > 0 ? 1 : offset < 0 ? -1 : 0;
        }

        if (direction == -1) {
            // The counter holds backward streaks as negatives and forward streaks as positives. A
            // change of direction restarts it from zero.
            if (scrollCount > 0) {
                scrollCount = 0;
            }

            scrollCount--;

            if (currentFirstVisible == 0) {
                if (recyclerView.getChildAt(0).getTop() <= recyclerView
                        .getPaddingTop()
                        && recyclerView.getChildAt(0).getTop() >= recyclerView
                        .getPaddingTop() - 20) {
                    onTopReached();
                }
            }

        } else if (direction == 1) {

            int i = recyclerView.getAdapter().getItemCount();
            // No forward count while layoutManager.findLastVisibleItemPosition() equals the last adapter index; otherwise
            // onBottomReached fires on the 4th and every later forward event in a row.
            if (layoutManager.findLastVisibleItemPosition() != i - 1) {
                if (scrollCount < 0) {
                    scrollCount = 0;
                }

                scrollCount++;
                if (scrollCount >= 4) {
                    onBottomReached();
                }
            }

        }

        lastFirstVisible = currentFirstVisible;
        lastOffset = recyclerView.getChildAt(0).getTop();
    }

    /**
     * Keeps scrollEvent calls paired: one onScrollStart per drag and one onScrollEnd when the list
     * next goes idle.
     */
    private boolean isScrolling;

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
        if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
            try {
                if (recyclerView.getChildAt(0).getTop() == recyclerView
                        .getPaddingTop()) {
                    recyclerView.post(pendingRunnable);
                }
            } catch (Exception e) {

            }

            if (scrollEvent != null && !isScrolling) {
                scrollEvent.onScrollStart();
            }
            isScrolling = true;
        } else if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            if (scrollEvent != null && isScrolling) {
                scrollEvent.onScrollEnd();
            }
            isScrolling = false;
        }
    }

    /**
     * Classifies the current position once. No visible item, or item 0 within 20px of the top
     * padding, reports top. Anything else reports bottom, including item 0 scrolled partly out.
     */
    public final void checkScrollPosition(RecyclerView listView) {
        if (listView == null) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) listView
                .getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (firstVisibleItem == -1) {
            onTopReached();
            return;
        }

        if (firstVisibleItem == 0) {
            if (listView.getChildAt(0).getTop() <= listView.getPaddingTop()
                    && listView.getChildAt(0).getTop() >= listView
                    .getPaddingTop() - 20) {
                onTopReached();
                return;
            }
        }

        onBottomReached();

    }

    public abstract void onTopReached();

    public abstract void onBottomReached();

    /**
     * Optional receiver of scroll start and end; when null those events are skipped.
     */
    public LineAnalyticsUtil.LineAnalyticsScrollEvent scrollEvent;
}
