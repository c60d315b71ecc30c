/*
 * Draws a reader's sheets, gap highlights, frame, selection and selection handles onto one Canvas,
 * and keeps advertisement views aligned with the pages that carry them. Callers fill the public
 * fields (sheets, paints, handles, advertisement manager) and then call the draw methods; a null
 * field skips the part it feeds. Left and right neighbours are drawn into rectangles already in
 * canvas coordinates. The center sheet and its overlays are drawn at the origin under a matrix
 * that drawScene concatenates for them. A page counts as an advertisement when the manager finds
 * one for the message in the sheet's draw result.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.SelectionHandle;
import com.talbeza.android.nfbookreader.SelectionHandleParameters;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.rendering.RenderedSheet;
import com.talbeza.android.nfbookreader.rendering.SheetImage;

/**
 * 見開き等の描画フレームと、それに対する描画を担当。
 */
public final class Drawer {
    private final Canvas canvas;

    public RenderedSheet leftSheet;
    public RenderedSheet rightSheet;
    public RenderedSheet centerSheet;
    /**
     * Candidates overlaid on centerSheet in drawScene; only those whose minIndex lies in the
     * center's range and whose quality is not lower than the center's are drawn.
     */
    public Iterable<RenderedSheet> sheets;

    public Paint sheetPaint;
    /**
     * When null, drawHighlightRect draws nothing; framePaint does the same for drawFrame, and the
     * selection path needs both selectionPath and selectionPaint.
     */
    public Paint highlightPaint;
    public Path selectionPath;
    public Paint selectionPaint;
    public Paint framePaint;

    public SelectionHandle startHandle;
    public RectF startHandleBounds;
    public SelectionHandle endHandle;
    public RectF endHandleBounds;
    public SelectionHandleParameters startHandleParameters;
    public SelectionHandleParameters endHandleParameters;

    public AdvertisementManager advertisementManager;

    /**
     * Create a drawer for the given canvas.
     */
    public Drawer(Canvas canvas) {
        if (canvas == null) {
            throw new NullPointerException();
        }
        this.canvas = canvas;
    }

    // サイズを取得。
    static /*package*/ Size2D getSheetSize(RenderedSheet sheet) {
        if (sheet == null) {
            return null;
        } else {
            return sheet.image.size;
        }
    }

    public final void drawLeftSheet(RectF sheetRect) {
        drawSheetInRect(leftSheet, sheetRect);
    }

    public final void drawRightSheet(RectF sheetRect) {
        drawSheetInRect(rightSheet, sheetRect);
    }

    // シートを原点に書き込む。
    private void drawSheet(RenderedSheet sheet) {
        if (null == sheet) {
            return;
        }

        if (advertisementManager != null) {
            String pageId      = sheet.image.drawResult.message;

            AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(pageId);

            // An advertisement page is drawn like any other page and then its advertisement is
            // shown; the early return keeps the shared draw below from painting the sheet a second
            // time.
            if (advertisement != null) { // 広告ページ
                sheet.image.drawAt(canvas, 0.0f, 0.0f, sheetPaint);
                // 広告を表示。
                AdvertisementManager.showAdvertisement(advertisement);
                return;
            }
        }

        sheet.image.drawAt(canvas, 0.0f, 0.0f, sheetPaint);
    }

    // サイズを指定して書き込む。
    private void drawSheetInRect(RenderedSheet sheet, RectF sheetRect) {
        if (null == sheet) {
            return;
        }
        // The sheet is painted before the advertisement lookup, so an advertisement page still
        // shows its rendered image beneath the view placed over the same rectangle.
        sheet.image.drawInto(canvas, sheetRect, sheetPaint);

        if (advertisementManager != null) {
            String pageId      = sheet.image.drawResult.message;
            AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(pageId);
            if (advertisement != null) { // 広告ページ
                // 広告を表示。
                AdvertisementManager.showAdvertisement(advertisement);
                sheet.image.transformView(advertisement.view, sheetRect);
            }
        }
    }

    public final void drawHighlightRect(RectF rect) {
        if (highlightPaint == null) {
            return;
        }
        canvas.drawRect(rect, highlightPaint);
    }

    public final void drawFrame(Rect frame) {
        if (framePaint == null) {
            return;
        }

        // 枠の外側に出ないように調整。
        RectF rect = new RectF(frame);
        // A stroke is centered on the rectangle's edge, so insetting by half its width keeps it
        // inside the frame: with a 4-pixel stroke, frame (0,0,100,100) becomes (2,2,98,98).
        float paddingX = framePaint.getStrokeWidth() / 2.0f;
        float paddingY = paddingX;
        rect.inset(paddingX, paddingY);

        canvas.drawRect(rect, framePaint);
    }

    /**
     * Maps the handle's sheet-space rectangle through the scene matrix into canvas space and
     * stores it in parameters.bounds, replacing what was there. Save and restore keep canvas
     * changes made by the handle from reaching later drawing.
     */
    private void drawSelectionHandle(SelectionHandle handle, RectF origin, Matrix writingToCanvasMatrix, SelectionHandleParameters parameters) {
        if (handle == null || origin == null) {
            return;
        }

        RectF rect = new RectF();
        writingToCanvasMatrix.mapRect(rect, origin);
        parameters.bounds = rect;

        int restoreCount = canvas.save();
        {
            handle.draw(canvas, parameters);
        }
        canvas.restoreToCount(restoreCount);
    }

    // シーン全体を書き込む。
    public final void drawScene(Matrix writingToCanvasMatrix) {
        // Until restoreToCount everything is in sheet coordinates: the concatenated matrix turns
        // the origin-based drawSheet calls into placed, scaled output, and the selection path
        // drawn after the sheets lands on top of them.
        int restoreCount = canvas.save();
        {
            canvas.concat(writingToCanvasMatrix);
            {
                drawSheet(centerSheet);
                if (centerSheet != null && sheets != null) {
                    for (RenderedSheet sheet : sheets) {
                        // 中心シートの範囲にあり、中心シートより前でないシートだけを書き込む。
                        if (centerSheet.containsIndex(sheet.minIndex)) {
                            if ((centerSheet != null
                              && sheet.image.drawResult.quality.compareTo(centerSheet.image.drawResult.quality) < 0)) {
                                continue;
                            }
                            drawSheet(sheet);
                        }
                    }
                }

                if (selectionPath != null && selectionPaint != null) {
                    canvas.drawPath(selectionPath, selectionPaint);
                }

                // 広告ビューを中心シートの変換に合わせる。
                if (advertisementManager != null) {
                    // Only the scale and translation entries of the scene matrix are copied onto
                    // the advertisement view, pivoted at its top-left corner; for example, a
                    // matrix scaling by 0.5 and translating by (40, 10) gives the view scale 0.5
                    // and translation (40, 10).
                    if (centerSheet != null && centerSheet.image != null) {
                        String pageId      = centerSheet.image.drawResult.message;

                        if (pageId != null) {
                            AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(pageId);

                            SheetImage image = centerSheet.image;
                            if (advertisement != null && advertisement.view != null) {
                                RectF r = new RectF(image.originalBounds);
                                r.offset(0, 0);
                                float[] values = new float[9];
                                writingToCanvasMatrix.getValues(values);
                                advertisement.view.setPivotX(0);
                                advertisement.view.setPivotY(0);
                                advertisement.view.setScaleX(values[Matrix.MSCALE_X]);
                                advertisement.view.setScaleY(values[Matrix.MSCALE_Y]);
                                advertisement.view.setTranslationX(values[Matrix.MTRANS_X]);
                                advertisement.view.setTranslationY(values[Matrix.MTRANS_Y]);
                            }
                        }
                    }
                }
            }
        }
        // Restored before the handles are drawn so they are not scaled with the page;
        // drawSelectionHandle maps their bounds itself.
        canvas.restoreToCount(restoreCount);

        drawSelectionHandle(startHandle, startHandleBounds, writingToCanvasMatrix, startHandleParameters);
        drawSelectionHandle(endHandle, endHandleBounds, writingToCanvasMatrix, endHandleParameters);
    }

}
