/*
 * Contract for a selection handle that draws itself and tests whether a point hits it, both using
 * SelectionHandleParameters.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Canvas;
import android.graphics.PointF;

public interface SelectionHandle {
    void draw(Canvas canvas, SelectionHandleParameters params);

    boolean hitTest(PointF coordinates, SelectionHandleParameters params);
}
