/*
 * Couples an Android MotionEvent with a relocated point, so the page state gets the relative
 * coordinates while keeping the original event.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * 相対位置を付加したMotionEvent
 */
public class RelocatedMotionEvent {
    public final MotionEvent event;
    public final PointF point;

    /**
     * コンストラクタ
     *
     * @param event オリジナル
     * @param point 相対位置
     */
    public RelocatedMotionEvent(MotionEvent event, PointF point) {
        // Both references are stored as given, without copying.
        this.event = event;
        this.point = point;
    }
}
