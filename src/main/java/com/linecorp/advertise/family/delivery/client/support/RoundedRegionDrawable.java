/*
 * Draws a loaded image stretched over the drawable's bounds as a rectangle with rounded corners,
 * and squares off some of the corners according to regionMode. draw takes the first usable source
 * from three: the Bitmap in the cache entry, the entry's native image, then bitmapState.bitmap. If
 * none is usable it falls back to super.draw. Each source's shader is built once and kept in a
 * field, and drawRegion maps bitmapRect onto the bounds before painting with the shared paint.
 */
package com.linecorp.advertise.family.delivery.client.support;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;

import jp.quatenex.toybox.drawablefactory.BitmapData;
import jp.quatenex.toybox.drawablefactory.BitmapHolder;
import jp.quatenex.toybox.drawablefactory.FactoryDrawable;
import jp.quatenex.toybox.drawablefactory.LoadListener;
import jp.quatenex.toybox.decoder.NativeImage;

public class RoundedRegionDrawable extends FactoryDrawable {

    /**
     * Names the corners that stay rounded. ALL keeps four, a side name keeps the two corners on
     * that side, and LT, LB, RT and RB keep one corner each. Squared corners come from plain
     * rectangles that drawRegion paints over the rounded one.
     */
    public enum RegionMode {
        /**
         * 모든 모서리가 둥근 사각형
         */
        ALL,
        LEFT, RIGHT, TOP, BOTTOM,
        LT, LB, RT, RB
    };

    /**
     * Defaults to ALL. DrawableFactoryCreator replaces it with the RegionMode passed as the load
     * argument.
     */
    RegionMode regionMode = RegionMode.ALL;

    /**
     * Built once for the entry's image and reused on every later draw.
     */
    private BitmapShader bitmapShader;
    /**
     * Built from bitmapState.bitmap only while the entry has no usable image, and dropped as soon
     * as it has one.
     */
    private BitmapShader fallbackShader;

    private Matrix shaderMatrix = new Matrix();
    /**
     * Full source image rect, (0, 0, width, height), written whenever a shader is created.
     */
    private RectF bitmapRect;
    private RectF viewRect = new RectF();

    /**
     * Radius in canvas units for every rounded corner, with the same value used for x and y.
     */
    private final float cornerRadius = 20f;

    public RoundedRegionDrawable(Resources res, BitmapHolder bitmapHolder, LoadListener listener) {
        super(res, bitmapHolder, listener);
        // Opaque white, so the paint's alpha does not fade the image drawn through the shader.
        bitmapState.paint.setColor(0xffffffff);
        bitmapState.paint.setAntiAlias(true);
        bitmapState.paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        boolean drawSelfBitmap = false;
        BitmapData bitmapData = bitmapState.entry.obtain();
        if (bitmapData != null) {
            Bitmap bitmap = BitmapData.getBitmap(bitmapData);
            NativeImage nativeImage = BitmapData.getNativeImage(bitmapData);
            if (bitmap != null && !bitmap.isRecycled()) {
                drawSelfBitmap = true;

                if (fallbackShader != null) {
                    fallbackShader = null;
                }

                // Created on the first draw that finds a usable entry bitmap. createShader also
                // installs it on the paint and records the image size in bitmapRect.
                if (bitmapShader == null) {
                    bitmapShader = createShader(bitmap);
                }
                drawRegion(canvas, bitmapShader);
            } else if (nativeImage != null && !nativeImage.isRecycled()) {
                drawSelfBitmap = true;

                if (fallbackShader != null) {
                    fallbackShader = null;
                }

                if (bitmapShader == null) {
                    // The native image supplies its own shader, so the paint and bitmapRect are
                    // set here instead of in createShader.
                    bitmapShader = nativeImage.createShader(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    bitmapState.paint.setShader(bitmapShader);
                    if (bitmapRect == null) {
                        bitmapRect = new RectF();
                    }
                    toRect(nativeImage.getWidth(), nativeImage.getHeight(), bitmapRect);
                }

                resetDraw();
                drawRegion(canvas, bitmapShader);
            }
        }
        // Releases the entry's lock before the fallback drawing below, so drawing
        // bitmapState.bitmap happens after the lock is released.
        bitmapState.entry.lock.unlock();

        if (!drawSelfBitmap) {
            if (bitmapState.bitmap != null && !bitmapState.bitmap.isRecycled()) {
                drawSelfBitmap = true;

                if (fallbackShader == null) {
                    fallbackShader = createShader(bitmapState.bitmap);
                }
                drawRegion(canvas, fallbackShader);
            }

        }

        // Nothing usable was found, so the base drawable draws instead.
        if (!drawSelfBitmap) {
            super.draw(canvas);
        }
    }

    /**
     * Installs the shader on bitmapState.paint and stores the full bitmap rect, with no cropping.
     */
    private BitmapShader createShader(Bitmap bitmap) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapState.paint.setShader(shader);
        if (bitmapRect == null) {
            bitmapRect = new RectF();
        }

        toRect(bitmap.getWidth(), bitmap.getHeight(), bitmapRect);
        return shader;
    }

    /**
     * Uses Matrix.ScaleToFit.FILL, which scales x and y separately, so the image is stretched
     * rather than cropped. For example, a 200x100 bitmap in 100x100 bounds is scaled by 0.5
     * horizontally and 1 vertically. Shapes are drawn from (0, 0), not from the bounds' left and
     * top.
     */
    private void drawRegion(Canvas canvas, BitmapShader bitmapShader) {
        final int vw = getBounds().width();
        final int vh = getBounds().height();

        toRect(vw, vh, viewRect);
        shaderMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.FILL);
        bitmapShader.setLocalMatrix(shaderMatrix);

        // Always paints the fully rounded rectangle first. The cases below only add plain
        // rectangles over the corners that must be square.
        canvas.drawRoundRect(viewRect, cornerRadius, cornerRadius, bitmapState.paint);
        switch (regionMode) {
        case LEFT:
            // LEFT covers the right half, which squares both right corners. For example, with vw =
            // 300 and vh = 100 the rectangle is (150, 0, 300, 100). Halves use integer division,
            // so a width of 301 splits at 150.
            canvas.drawRect(vw / 2, 0, vw, vh, bitmapState.paint);
            break;
        case RIGHT:
            canvas.drawRect(0, 0, vw / 2, vh, bitmapState.paint);
            break;
        case TOP:
            canvas.drawRect(0, vh / 2, vw, vh, bitmapState.paint);
            break;
        case BOTTOM:
            canvas.drawRect(0, 0, vw, vh / 2, bitmapState.paint);
            break;
        case LT:
            // LT covers the right half and the bottom half, so only the top-left corner stays
            // rounded. The other single-corner modes pair their halves the same way.
            canvas.drawRect(vw / 2, 0, vw, vh, bitmapState.paint);
            canvas.drawRect(0, vh / 2, vw, vh, bitmapState.paint);
            break;
        case LB:
            canvas.drawRect(vw / 2, 0, vw, vh, bitmapState.paint);
            canvas.drawRect(0, 0, vw, vh / 2, bitmapState.paint);
            break;
        case RT:
            canvas.drawRect(0, 0, vw / 2, vh, bitmapState.paint);
            canvas.drawRect(0, vh / 2, vw, vh, bitmapState.paint);
            break;
        case RB:
            canvas.drawRect(0, 0, vw / 2, vh, bitmapState.paint);
            canvas.drawRect(0, 0, vw, vh / 2, bitmapState.paint);
            break;
        case ALL:
        default:
            // ALL은 rect 필요 없음
            break;
        }
    }

    /**
     * Writes a rect anchored at the origin. Both the image size and the view size use this form,
     * which is why drawRegion ignores the bounds' offset.
     */
    private static void toRect(int w, int h, RectF rect) {
        rect.set(0, 0, w, h);
    }
}
