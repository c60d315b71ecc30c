/*
 * Draws a bitmap stretched vertically to any bounds while keeping fixed 10 px caps at the top and
 * bottom. The caps are drawn at their natural height, and only the middle band is stretched to
 * fill the rest of the height.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public final class VerticalThreePatch implements ResizableDrawable {
    private final Bitmap bitmap;
    private final int topHeight;
    private final int bottomHeight;

    public VerticalThreePatch(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException();
        }

        // Fixed total cap height, split evenly between top and bottom, so the bitmap must be at
        // least 20 px tall.
        int h = 20;
        if (h > bitmap.getHeight()) {
            throw new IllegalArgumentException();
        }

        this.bitmap = bitmap;
        topHeight = h / 2;
        bottomHeight = h / 2;
    }

    @Override
    public final int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public final int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public final void draw(Canvas canvas, RectF bounds) {
        // Clipping and drawing sit inside try/finally, so the canvas is restored even on the early
        // return when the clip is empty.
        int saveCount = canvas.save();

        try {
            if (!canvas.clipRect(bounds)) {
                return;
            }

            Rect src = new Rect();
            RectF dst = new RectF(bounds);
            src.right = bitmap.getWidth();

            // Middle band first: with a 100 px bitmap and 300 px bounds, source rows 10 to 90 are
            // stretched over destination rows 10 to 290.
            src.top = topHeight;
            src.bottom = bitmap.getHeight() - bottomHeight;
            dst.top = bounds.top + topHeight;
            dst.bottom = bounds.bottom - bottomHeight;
            canvas.drawBitmap(bitmap, src, dst, null);

            // Top cap copied at its natural height; dst keeps the width from bounds.
            src.top = 0;
            src.bottom = topHeight;
            dst.top = bounds.top;
            dst.bottom = bounds.top + topHeight;
            canvas.drawBitmap(bitmap, src, dst, null);

            // Bottom cap comes from the bitmap's last 10 rows and is placed at the bottom of
            // bounds.
            src.bottom = bitmap.getHeight();
            src.top = src.bottom - bottomHeight;
            dst.bottom = bounds.bottom;
            dst.top = dst.bottom - bottomHeight;
            canvas.drawBitmap(bitmap, src, dst, null);
        } finally {
            canvas.restoreToCount(saveCount);
        }
    }
}
