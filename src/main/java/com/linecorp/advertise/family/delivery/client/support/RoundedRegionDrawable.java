package com.linecorp.advertise.family.delivery.client.support;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;

import jp.quatenex.toybox.drawablefactory.d;
import jp.quatenex.toybox.drawablefactory.e;
import jp.quatenex.toybox.drawablefactory.j;
import jp.quatenex.toybox.drawablefactory.k;

/**
 * Draws the whole bitmap as a rounded rect, then paints rectangles over the halves opposite
 * regionMode to square those corners. For example, LEFT keeps only the left corners round.
 */
public class RoundedRegionDrawable extends e {

    public enum RegionMode {
        /**
         * 모든 모서리가 둥근 사각형
         */
        ALL,
        LEFT, RIGHT, TOP, BOTTOM,
        LT, LB, RT, RB
    };

    RegionMode regionMode = RegionMode.ALL;

    private BitmapShader bitmapShader;
    private BitmapShader fallbackShader;

    private Matrix shaderMatrix = new Matrix();
    private RectF bitmapRect;
    private RectF viewRect = new RectF();

    /**
     * A fixed radius in canvas pixels, not scaled for density.
     */
    private final float cornerRadius = 20f;

    public RoundedRegionDrawable(Resources res, d bitmapHolder, j listener) {
        super(res, bitmapHolder, listener);
        super.a.setColor(0xffffffff);
        super.a.setAntiAlias(true);
        super.a.setFilterBitmap(true);
    }

    /**
     * Follows the same source order and shader caching as ShapedBitmapDrawable.draw.
     */
    @Override
    public void draw(Canvas canvas) {
        boolean drawSelfBitmap = false;
        k bitmapData = super.b.a();
        if (bitmapData != null) {
            Bitmap bitmap = k.a(bitmapData);
            jp.quatenex.toybox.decoder.a_2 nativeImage = k.b(bitmapData);
            if (bitmap != null && !bitmap.isRecycled()) {
                drawSelfBitmap = true;

                if (fallbackShader != null) {
                    fallbackShader = null;
                }

                if (bitmapShader == null) {
                    bitmapShader = createShader(bitmap);
                }
                drawRegion(canvas, bitmapShader);
            } else if (nativeImage != null && !nativeImage.c()) {
                drawSelfBitmap = true;

                if (fallbackShader != null) {
                    fallbackShader = null;
                }

                if (bitmapShader == null) {
                    bitmapShader = nativeImage.a(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    super.a.setShader(bitmapShader);
                    if (bitmapRect == null) {
                        bitmapRect = new RectF();
                    }
                    toRect(nativeImage.a(), nativeImage.b(), bitmapRect);
                }

                super.c();
                drawRegion(canvas, bitmapShader);
            }
        }
        // unlock() runs on every path, including when bitmapData is null.
        super.b.e.unlock();

        if (!drawSelfBitmap) {
            if (super.c != null && !super.c.isRecycled()) {
                drawSelfBitmap = true;

                if (fallbackShader == null) {
                    fallbackShader = createShader(super.c);
                }
                drawRegion(canvas, fallbackShader);
            }

        }

        if (!drawSelfBitmap) {
            super.draw(canvas);
        }
    }

    /**
     * Installs the shader on super.a and stores the full bitmap rect, with no cropping.
     */
    private BitmapShader createShader(Bitmap bitmap) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        super.a.setShader(shader);
        if (bitmapRect == null) {
            bitmapRect = new RectF();
        }

        toRect(bitmap.getWidth(), bitmap.getHeight(), bitmapRect);
        return shader;
    }

    private void drawRegion(Canvas canvas, BitmapShader bitmapShader) {
        final int vw = getBounds().width();
        final int vh = getBounds().height();

        toRect(vw, vh, viewRect);
        // Both rects are uncropped, so the image stretches; e.g. 400x200 into 100x100 scales x by
        // 0.25 and y by 0.5.
        shaderMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.FILL);
        bitmapShader.setLocalMatrix(shaderMatrix);

        // The rectangles below use the same paint and shader, so they repaint matching pixels and
        // fill in the rounded corners they cover.
        canvas.drawRoundRect(viewRect, cornerRadius, cornerRadius, super.a);
        switch (regionMode) {
        case LEFT:
            // vw / 2 is integer division, so for vw 101 the rect starts at 50.
            canvas.drawRect(vw / 2, 0, vw, vh, super.a);
            break;
        case RIGHT:
            canvas.drawRect(0, 0, vw / 2, vh, super.a);
            break;
        case TOP:
            canvas.drawRect(0, vh / 2, vw, vh, super.a);
            break;
        case BOTTOM:
            canvas.drawRect(0, 0, vw, vh / 2, super.a);
            break;
        // LT covers the right half and the bottom half, which leaves only the top-left corner
        // round.
        case LT:
            canvas.drawRect(vw / 2, 0, vw, vh, super.a);
            canvas.drawRect(0, vh / 2, vw, vh, super.a);
            break;
        case LB:
            canvas.drawRect(vw / 2, 0, vw, vh, super.a);
            canvas.drawRect(0, 0, vw, vh / 2, super.a);
            break;
        case RT:
            canvas.drawRect(0, 0, vw / 2, vh, super.a);
            canvas.drawRect(0, vh / 2, vw, vh, super.a);
            break;
        case RB:
            canvas.drawRect(0, 0, vw / 2, vh, super.a);
            canvas.drawRect(0, 0, vw, vh / 2, super.a);
            break;
        case ALL:
        default:
            // ALL은 rect 필요 없음
            break;
        }
    }

    private static void toRect(int w, int h, RectF rect) {
        rect.set(0, 0, w, h);
    }
}
