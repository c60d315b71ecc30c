/*
 * Text direction and bounds passed to SelectionHandle; textDirection is package-private, while
 * bounds is public and may be replaced.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.RectF;

public class SelectionHandleParameters {
    public enum TextDirection {
        LEFT_TO_RIGHT,
        TOP_TO_BOTTOM,
        RIGHT_TO_LEFT,
    }

    TextDirection textDirection;
    public RectF bounds;

    public SelectionHandleParameters(TextDirection _textDirection, RectF _bounds) {
        textDirection = _textDirection;
        bounds = _bounds;
    }
}
