/*
 * Turns raw touch events into start and end signals for a scroll event: the first move of a
 * gesture reports a start, and a lift or cancel after a move reports an end. The scrolling flag
 * links the two, so each start gets at most one end.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

/**
 * A ScrollView (which keeps its scroll position in its saved state) that tells a scroll-event
 * listener when a drag starts and when it ends.
 */
public class PositionRestorableScrollView extends ScrollView {

    private LineAnalyticsUtil.LineAnalyticsScrollEvent scrollEvent;
    /**
     * True from the first ACTION_MOVE until that gesture's ACTION_UP or ACTION_CANCEL.
     */
    private boolean scrolling;

    public PositionRestorableScrollView(Context context) {
        super(context);
    }

    public PositionRestorableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositionRestorableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollEvent(LineAnalyticsUtil.LineAnalyticsScrollEvent scrollEvent) {
        this.scrollEvent = scrollEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Later moves find scrolling already true, so only the first reports a start; a
                // tap with no move reports neither start nor end.
                if (!scrolling && scrollEvent != null) {
                    scrollEvent.onScrollStart();
                }
                scrolling = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // scrolling is set even with no scroll event, so one set in the middle of a drag
                // gets an end with no start.
                if (scrolling && scrollEvent != null) {
                    scrollEvent.onScrollEnd();
                }
                scrolling = false;
                break;
        }
        // Every event still reaches ScrollView, so the tracking never changes how the view
        // scrolls.
        return super.onTouchEvent(ev);
    }
}
