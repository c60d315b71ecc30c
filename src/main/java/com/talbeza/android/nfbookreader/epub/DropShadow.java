/*
 * Draws a drop shadow as up to four edge strips around a rectangle, each strip taken from an
 * optional resizable drawable set through the builder. A missing edge becomes a shared zero-size
 * drawable, so that side neither grows nor paints. drawShadow expands a copy of the rectangle,
 * fills the band between the two rectangles, then restores the canvas's draw filter.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.rendering.ResizableDrawable;

final class DropShadow {
    private final ResizableDrawable leftDrawable;
    private final ResizableDrawable topDrawable;
    private final ResizableDrawable rightDrawable;
    private final ResizableDrawable bottomDrawable;

    /**
     * Zero width and height make expandRect leave that side unchanged.
     */
    private static final ResizableDrawable emptyDrawable = new ResizableDrawable() {
        @Override
        public final int getWidth() {
            return 0;
        }

        @Override
        public final int getHeight() {
            return 0;
        }

        @Override
        public final void draw(Canvas canvas, RectF rect) {
            // Do nothing.
        }
    };

    private static ResizableDrawable orEmpty(ResizableDrawable drawable) {
        return (drawable != null) ? drawable : emptyDrawable;
    }

    private DropShadow(Builder builder) {
        leftDrawable   = orEmpty(builder.left);
        topDrawable    = orEmpty(builder.top);
        rightDrawable  = orEmpty(builder.right);
        bottomDrawable = orEmpty(builder.bottom);
    }

    /**
     * Grows the rect outward by each edge's thickness. For example, (10,10,110,210) with left 4,
     * top 3, right 5 and bottom 6 becomes (6,7,115,216).
     */
    public final void expandRect(RectF rect) {
        rect.left   -= leftDrawable.getWidth();
        rect.top    -= topDrawable.getHeight();
        rect.right  += rightDrawable.getWidth();
        rect.bottom += bottomDrawable.getHeight();
    }

    public final void drawShadow(Canvas canvas, RectF rect) {
        DrawFilter oldDrawFilter = canvas.getDrawFilter();
        // Clears no flags and sets bitmap filtering and dithering for every paint used by the
        // slices.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, (Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG)));

        RectF outerRect = new RectF(rect);
        expandRect(outerRect);

        RectF sliceRect = new RectF();
        // With the example above, the top strip is (6,7,115,10) and the left strip is
        // (6,7,10,216). The corners overlap, so strips drawn later paint over them.
        sliceRect.set(outerRect.left, outerRect.top, outerRect.right, rect.top);
        topDrawable.draw(canvas, sliceRect);

        sliceRect.set(outerRect.left, outerRect.top, rect.left, outerRect.bottom);
        leftDrawable.draw(canvas, sliceRect);

        sliceRect.set(outerRect.left, rect.bottom, outerRect.right, outerRect.bottom);
        bottomDrawable.draw(canvas, sliceRect);

        sliceRect.set(rect.right, outerRect.top, outerRect.right, outerRect.bottom);
        rightDrawable.draw(canvas, sliceRect);

        canvas.setDrawFilter(oldDrawFilter);
    }

    /**
     * The builder's fields are read when build runs, so one builder can be refilled and built
     * again.
     */
    public static final class Builder {
        public ResizableDrawable left;
        public ResizableDrawable top;
        public ResizableDrawable right;
        public ResizableDrawable bottom;

        public final DropShadow build() {
            return new DropShadow(this);
        }
    }
}
