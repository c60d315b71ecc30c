package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.talbeza.android.nfbookreader.Size2D;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Executor;

/**
 * A SheetImage maintains a rendered image of a sheet.
 */
public final class SheetImage {
    /**
     * Shared antialiased paint, used whenever the caller passes no paint.
     */
    private static final Paint defaultPaint = new Paint();
    static {
        defaultPaint.setAntiAlias(true);
    }
    private final Bitmap bitmap;
    private final Rect srcRect;
    private final RectF dstRect;
    public final Size2D size;
    public final RectF originalBounds;
    public final Rect[] pageRects;
    public final DrawResult drawResult;
    private final int leftMargin;
    private final int rightMargin;
    public int gridX;
    public int gridY;
    /**
     * Set by takeBitmap. From then on drawInto and transformView throw, because the bitmap has
     * been handed to its new owner.
     */
    public boolean bitmapTaken = false;
    public SheetImage(Bitmap bitmap, Rect srcRect, RectF dstRect, Size2D size, Rect[] pageRects, int gridX, int gridY, int leftMargin, int rightMargin,
            DrawResult drawResult) {
        this.bitmap = bitmap;
        this.srcRect = srcRect;
        this.dstRect = dstRect;
        this.size = size;
        // Sheet-sized rect at the origin. Drawing and view transforms map it onto the target
        // bounds.
        this.originalBounds = size.toRectF();
        this.pageRects = pageRects;
        this.gridX = gridX;
        this.gridY = gridY;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.drawResult = drawResult;
    }

    public final int getMargin(boolean left) {
        return left ? leftMargin : rightMargin;
    }

    /**
     * Draws this sheet image at offsetX px left and offsetY px top.
     * @param offsetX         The offset from left
     * @param offsetY         The offset from top
     * @param paintForSheet   the paint
     */
    public final void drawAt(Canvas canvas, float offsetX, float offsetY, Paint paintForSheet) {
        // Copy, so offsetting does not move originalBounds.
        RectF targetBounds = new RectF(originalBounds);
        targetBounds.offset(offsetX, offsetY);
        drawInto(canvas, targetBounds, paintForSheet);
    }

    public final void drawInto(Canvas canvas, RectF targetBounds, Paint paintForSheet) {
        // A recycled bitmap is skipped silently, while drawing after takeBitmap throws.
        if (bitmapTaken) throw new IllegalStateException();
        if (bitmap.isRecycled()) return;
        Paint paint = paintForSheet != null ? paintForSheet : defaultPaint;
        Matrix m = new Matrix();
        // FILL scales x and y independently, so the aspect ratio changes if the target bounds
        // differ in shape.
        m.setRectToRect(originalBounds, targetBounds, Matrix.ScaleToFit.FILL);

        // Save and restore keep the matrix from affecting later drawing on the same canvas.
        int saveCount = canvas.save();
        canvas.concat(m);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Extracts sheet image bitmap to be cached.
     */
    public final Bitmap takeBitmap() {
        // Only the first call returns the bitmap. Later calls get null, so the bitmap has a single
        // owner.
        if (bitmapTaken) return null;
        bitmapTaken = true;
        return bitmap;
    }

    /**
     * Transforms given view to draw this sheet image to targetBounds in parentView coordinate.
     * @param view          the view to be transformed
     * @param targetBounds  the rect in the parentView coordinate.
     */
    public final void transformView(View view, RectF targetBounds) {
        if (view == null) return;
        if (bitmapTaken) throw new IllegalStateException();
        if (bitmap.isRecycled()) return;

        Matrix m = new Matrix();
        // This mapping is only scale plus translation, so the four values read below reproduce it.
        // For example, 0,0,100,200 onto 10,20,60,120 gives scale 0.5 and translation 10,20.
        m.setRectToRect(originalBounds, targetBounds, Matrix.ScaleToFit.FILL);

        float[] matrixValues = new float[9];
        m.getValues(matrixValues);
        // A pivot at 0,0 makes the view scale about its top-left corner, matching the matrix
        // translation.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setScaleX(matrixValues[Matrix.MSCALE_X]);
        view.setScaleY(matrixValues[Matrix.MSCALE_Y]);
        view.setTranslationX(matrixValues[Matrix.MTRANS_X]);
        view.setTranslationY(matrixValues[Matrix.MTRANS_Y]);
    }

    /**
     * Runs the provided Runnable when the image is ready.
     * @param task the task
     */
    public final void runWhenReady(final Runnable task, Executor executor) {
        // On failure nothing happens, so the task never runs if rendering fails.
        Futures.addCallback(drawResult.future,
                  new FutureCallback<Object>() {
                      @Override
                      public void onSuccess(Object result) {
                          task.run();
                      }

                      @Override
                      public void onFailure(Throwable thrown) {
                      }

                  }, executor);
    }
}
