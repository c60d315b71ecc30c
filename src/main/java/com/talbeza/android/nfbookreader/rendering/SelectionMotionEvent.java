/*
 * Carries a relocated motion event plus two flags telling the receiver whether the gesture acts on
 * the selection's start handle or end handle.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.PointF;
import android.view.MotionEvent;

public class SelectionMotionEvent extends RelocatedMotionEvent {
    public final boolean handleStart;
    public final boolean handleEnd;

    public SelectionMotionEvent(MotionEvent ev, PointF point, boolean handleStart, boolean handleEnd) {
        super(ev, point);
        this.handleStart = handleStart;
        this.handleEnd = handleEnd;
    }
}
