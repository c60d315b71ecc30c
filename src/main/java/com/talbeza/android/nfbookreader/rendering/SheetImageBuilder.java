/*
 * Package-visible holder for the inputs of rendering one sheet image: the sheet and its acquired
 * state are fixed and must be non-null, while zoom, clipping, cache, bitmap geometry and quality
 * are open fields with defaults.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Size2D;

final class SheetImageBuilder {
    final Sheet sheet;
    final Sheet.State state;
    float zoom = 1.f;
    RectF clipRect = null;
    BitmapCache cache = null;
    Bitmap bitmap;
    Rect srcRect;
    RectF dstRect;
    Size2D size;
    float offset;
    boolean fromCache;
    ImageQuality quality = ImageQuality.GOOD;
    RenderingParameter renderingParameter;

    public SheetImageBuilder(Sheet sheet, Sheet.State state) {
        if (sheet == null || state == null)
            throw new NullPointerException();
        this.sheet = sheet;
        this.state = state;
    }
}
