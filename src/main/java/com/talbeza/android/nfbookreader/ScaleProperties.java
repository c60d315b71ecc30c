/*
 * Holds a bounds rectangle, a scale factor and the operation (zooming or scrolling); only scale is
 * readable from outside.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.RectF;

public class ScaleProperties {
    private RectF bounds;
    public float scale;

    public enum Operation {
        ZOOMING,
        SCROLLING
    }

    private Operation operation;

    public ScaleProperties(RectF _bounds, float _scale, Operation op) {
        bounds = _bounds;
        scale = _scale;
        operation = op;
    }
}
