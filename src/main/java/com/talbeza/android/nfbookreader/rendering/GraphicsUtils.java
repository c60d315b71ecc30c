/*
 * Static helpers for Android canvas and rectangle geometry: filling a background, scaling and
 * rounding rectangles in place, swapping x and y, and mapping a point through a Matrix.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Size2D;

public final class GraphicsUtils {

    public static void fillBackground(Canvas canvas, int color) {
        Paint p = new Paint(Paint.DITHER_FLAG);
        p.setColor(color);
        canvas.drawPaint(p);
    }

    /**
     * Each int edge is multiplied as a float and narrowed back by the compound assignment,
     * truncating toward zero: left 3 at scale 0.5 becomes 1.
     */
    public static void scaleRect(Rect rect, float scale) {
        rect.left *= scale;
        rect.top *= scale;
        rect.right *= scale;
        rect.bottom *= scale;
    }

    public static void scaleRectF(RectF rect, float scale) {
        rect.left *= scale;
        rect.top *= scale;
        rect.right *= scale;
        rect.bottom *= scale;
    }

    /**
     * Math.round rounds halves upward: 2.5 becomes 3 and -2.5 becomes -2.
     */
    public static void roundToRect(RectF src, Rect dest) {
        dest.left = Math.round(src.left);
        dest.top = Math.round(src.top);
        dest.right = Math.round(src.right);
        dest.bottom = Math.round(src.bottom);
    }

    public static Rect toRect(RectF src) {
        Rect dest = new Rect();
        roundToRect(src, dest);
        return dest;
    }

    public static void swapXY(PointF p) {
        p.set(p.y, p.x);
    }

    public static Size2D swapSize(Size2D size) {
        return new Size2D(size.height, size.width);
    }

    /**
     * Transposes the rectangle in place, swapping its horizontal and vertical edges.
     */
    public static void swapRectEdges(RectF rect) {
        rect.set(rect.top, rect.left, rect.bottom, rect.right);
    }

    /**
     * Maps a copy held in a temporary array, so p is left unchanged.
     */
    public static PointF mapPoint(Matrix matrix, PointF p) {
        PointF ret = new PointF();
        float[] temp = new float[2];
        temp[0] = p.x;
        temp[1] = p.y;
        matrix.mapPoints(temp);
        ret.set(temp[0], temp[1]);
        return ret;
    }

    /**
     * True only when strictly smaller in both dimensions; an equal width or height gives false.
     */
    public static boolean isSmallerThan(Rect r1, Rect r2) {
        return r1.width() < r2.width() && r1.height() < r2.height();
    }

}
