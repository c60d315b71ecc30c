/*
 * Turns touch events into delayed single-tap notifications. A down records its point and counts a
 * tap, movement beyond the touch slop cancels the pending tap, and the first up schedules a check
 * after the double-tap timeout; if no second down arrived and the tap still stands, the listener
 * gets a NORMAL BookContentMotionEvent. The counter and pending flag are shared between calls and
 * the delayed task, and cancel resets both.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.talbeza.android.nfbookreader.BookContentMotionEvent;

public class SingleTapHandler {
    private float downX = 0;
    private float downY = 0;
    private boolean tapPending = false;
    private int tapCount = 0;

    public final void onTouchEvent(RelocatedMotionEvent input, final UserEventListener listener) {
        int touchSlop = ViewConfiguration.getTouchSlop();
        final MotionEvent ev = input.event;
        final PointF point = input.point;
        final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = point.x;
                downY = point.y;
                tapPending = true;
                tapCount++;
                break;
            case MotionEvent.ACTION_UP:
                // タップ成立
                if (tapCount == 1) {
                    // Only the first tap schedules a check; the event is copied so it outlives
                    // this call, and the Handler posts to the calling thread's Looper, which that
                    // thread must have.
                    final MotionEvent copy = MotionEvent.obtain(ev);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A second down within the timeout raises tapCount to 2, so a double
                            // tap delivers nothing; the counter is reset either way.
                            if (tapCount < 2) {
                                if (tapPending) {
                                    // Places the copy at the relocated point rather than the
                                    // event's own coordinates.
                                    copy.setLocation(point.x, point.y);
                                    BookContentMotionEvent newEv = new BookContentMotionEvent(BookContentMotionEvent.EventType.NORMAL, null, copy);
                                    listener.onUserEvent(newEv);
                                }
                            }
                            tapCount = 0;
                        }
                    }, doubleTapTimeout);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // タップ失敗
                if (tapPending) {
                    if (Math.abs(downX - point.x) > touchSlop || Math.abs(downY - point.y) > touchSlop) {
                        tapPending = false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                tapCount = 0;
                tapPending = false;
                break;
            default:
                break;
        }
        return;
    }
}
