/*
 * Draws a loaded image as a circle, or as a half or quarter pie shape picked by cornerMode. It
 * crops the centered square of the image and maps it onto the centered square of the bounds. draw
 * takes the first usable source from three: the entry's Bitmap, the entry's native image, then
 * bitmapState.bitmap. If none is usable it falls back to super.draw. drawShape clips, sets the
 * shader matrix and paints the shape. Intrinsic sizes report the shorter side, so layouts give the
 * drawable a square. When stateful is set, onStateChange tracks the pressed state and drawShape
 * paints a pressedColor overlay on the circle.
 */
package com.linecorp.advertise.family.delivery.client.support;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import jp.quatenex.toybox.drawablefactory.BitmapData;
import jp.quatenex.toybox.drawablefactory.BitmapHolder;
import jp.quatenex.toybox.drawablefactory.FactoryDrawable;
import jp.quatenex.toybox.drawablefactory.LoadListener;
import jp.quatenex.toybox.decoder.NativeImage;

public class ShapedBitmapDrawable extends FactoryDrawable {

    public enum CornerMode {
        /**
         * 원형
         */
        FILL,
        /**
         * 왼쪽 반원
         */
        LEFT,
        /**
         * 오른쪽 반원
         */
        RIGHT,
        /**
         * 왼쪽 위 1/4 원
         */
        LEFT_TOP,
        /**
         * 오른쪽 위 1/4 원
         */
        RIGHT_TOP,
        /**
         * 왼쪽 아래 1/4 원
         */
        LEFT_BOTTOM,
        /**
         * 오른쪽 아래 1/4 원
         */
        RIGHT_BOTTOM,

    };

    /**
     * Defaults to FILL, which drawShape handles in its default branch as a full circle.
     * DrawableFactoryCreator sets it from the load argument.
     */
    CornerMode cornerMode = CornerMode.FILL;

    /**
     * Built once for the entry's image and reused on every later draw.
     */
    private BitmapShader bitmapShader;
    private BitmapShader fallbackShader;

    private Matrix shaderMatrix = new Matrix();
    /**
     * Centered square crop of the source image, computed by fitCenterRect when a shader is
     * created.
     */
    private RectF bitmapRect;
    private RectF viewRect = new RectF();
    /**
     * Allocated on the first half or quarter draw and reused afterwards to avoid a new RectF per
     * frame.
     */
    private RectF cornerRect = null;

    /**
     * isStateful returns this flag, and onStateChange tracks pressing only when it is true. It is
     * false unless set.
     */
    private boolean stateful;
    private boolean pressed;
    private int pressedColor;

    /**
     * Read as a fraction of the radius rather than pixels: drawShape shrinks the image circle by
     * the factor 1 - borderWidth.
     */
    private float borderWidth;
    private int borderColor;
    /**
     * Used for both the border circle and the pressed overlay; each use sets its color just before
     * drawing.
     */
    private Paint borderPaint = null;

    public ShapedBitmapDrawable(Resources res, BitmapHolder bitmapHolder, LoadListener listener) {
        super(res, bitmapHolder, listener);
        bitmapState.paint.setColor(0xffffffff);
        bitmapState.paint.setAntiAlias(true);
        bitmapState.paint.setFilterBitmap(true);
    }

    @Override
    public int getIntrinsicWidth() {
        // When both sides are known, the shorter one is reported for width and height alike. For
        // example, a 300x200 image reports 200 for each. If either side is zero or negative, the
        // base value is returned unchanged.
        int width = super.getIntrinsicWidth();
        int height = super.getIntrinsicHeight();
        if (width > 0 && height > 0) {
            return Math.min(width, height);
        } else {
            return super.getIntrinsicWidth();
        }
    }

    @Override
    public int getIntrinsicHeight() {
        int width = super.getIntrinsicWidth();
        int height = super.getIntrinsicHeight();
        if (width > 0 && height > 0) {
            return Math.min(width, height);
        } else {
            return super.getIntrinsicHeight();
        }
    }

    /**
     * Sources are tried in order: the Bitmap in bitmapData, then the native image, then bitmapState.bitmap,
     * and finally super.draw. Each shader is built once and then reused.
     */
    @Override
    public void draw(Canvas canvas) {
        boolean drawSelfBitmap = false;
        // Gets the cache entry's current image data. The entry lock is released below after this
        // block.
        BitmapData bitmapData = bitmapState.entry.obtain();
        if (bitmapData != null) {
            Bitmap bitmap = BitmapData.getBitmap(bitmapData);
            NativeImage nativeImage = BitmapData.getNativeImage(bitmapData);
            if (bitmap != null && !bitmap.isRecycled()) {
                drawSelfBitmap = true;

                // Dropping the fallback shader means it is rebuilt from bitmapState.bitmap if the primary
                // image becomes unusable again.
                if (fallbackShader != null) {
                    fallbackShader = null;
                }

                if (bitmapShader == null) {
                    bitmapShader = createShader(bitmap);
                }
                drawShape(canvas, bitmapShader);
            } else if (nativeImage != null && !nativeImage.isRecycled()) {
                drawSelfBitmap = true;

                if (fallbackShader != null) {
                    fallbackShader = null;
                }

                if (bitmapShader == null) {
                    bitmapShader = nativeImage.createShader(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    bitmapState.paint.setShader(bitmapShader);
                    if (bitmapRect == null) {
                        bitmapRect = new RectF();
                    }
                    fitCenterRect(nativeImage.getWidth(), nativeImage.getHeight(), bitmapRect);
                }

                resetDraw();
                drawShape(canvas, bitmapShader);
            }
        }
        // Released before the fallback drawing, so drawing bitmapState.bitmap happens after the
        // lock is released.
        bitmapState.entry.lock.unlock();

        if (!drawSelfBitmap) {
            if (bitmapState.bitmap != null && !bitmapState.bitmap.isRecycled()) {
                drawSelfBitmap = true;

                if (fallbackShader == null) {
                    fallbackShader = createShader(bitmapState.bitmap);
                }
                drawShape(canvas, fallbackShader);
            }

        }

        if (!drawSelfBitmap) {
            // Nothing usable was found, so the base drawable draws instead.
            super.draw(canvas);
        }
    }

    /**
     * Installs the shader on bitmapState.paint and stores the bitmap's centered square crop in bitmapRect,
     * which drawShape maps onto the view.
     */
    private BitmapShader createShader(Bitmap bitmap) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapState.paint.setShader(shader);
        if (bitmapRect == null) {
            bitmapRect = new RectF();
        }

        fitCenterRect(bitmap.getWidth(), bitmap.getHeight(), bitmapRect);
        return shader;
    }

    private void drawShape(Canvas canvas, BitmapShader bitmapShader) {
        // clipCorners writes into viewRect, and fitCenterRect below overwrites it, so the two must
        // run in this order.
        clipCorners(canvas);
        final int vw = getBounds().width();
        final int vh = getBounds().height();

        // Both bitmapRect and viewRect are squares, so FILL scales evenly. For example, a 400x300
        // bitmap is cropped to (50, 0, 350, 300), and in 200x100 bounds viewRect is (50, 0, 150,
        // 100), giving a scale of one third. Areas outside the square repeat edge pixels because
        // the shader uses CLAMP.
        fitCenterRect(vw, vh, viewRect);
        shaderMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.FILL);
        bitmapShader.setLocalMatrix(shaderMatrix);

        switch (cornerMode) {
        case LEFT: {
            // 너비의 1/4 만큼 움직여서 원점 기준으로 그려야함.
            // 원 중에서 왼쪽 절반만 그리면 됨.
            if (cornerRect == null) {
                cornerRect = new RectF();
            }
            // The oval is shifted right by a quarter width, and the sweep from 90 to 270 degrees
            // (clockwise from the bottom) keeps its left half as a pie wedge. For example, with vw
            // = 200 and vh = 100 the oval is (50, 0, 250, 100), and the wedge spans x 50 to 150.
            cornerRect.left = vw * 0.25f;
            cornerRect.top = 0;
            cornerRect.right = cornerRect.left + vw;
            cornerRect.bottom = vh;
            canvas.drawArc(cornerRect, 90, 180, true, bitmapState.paint);
            break;
        }
        case RIGHT: {
            // 너비의 -1/4 만큼 움직여서 원점 기준으로 그려야함.
            // 원 중에서 오른쪽 절반만 그리면 됨.
            if (cornerRect == null) {
                cornerRect = new RectF();
            }
            // Shifted left by a quarter width, and the sweep from -90 degrees (the top) through
            // the right keeps the right half. For example, with vw = 200 the oval is (-50, 0, 150,
            // 100), and the wedge spans x 50 to 150.
            cornerRect.left = -vw * 0.25f;
            cornerRect.top = 0;
            cornerRect.right = cornerRect.left + vw;
            cornerRect.bottom = vh;
            canvas.drawArc(cornerRect, -90, 180, true, bitmapState.paint);
            break;
        }
        case LEFT_TOP: {
            // 높이와 너비를 두배로 늘려야함.
            // 원 중에서 좌상단을 그리면 됨.
            if (cornerRect == null) {
                cornerRect = new RectF();
            }
            cornerRect.left = 0;
            cornerRect.top = 0;
            // An oval twice the size of the bounds, centered at (vw, vh). Its upper-left quarter,
            // from 180 to 270 degrees, exactly fills the bounds, with the curve at the top-left
            // corner.
            cornerRect.right = vw * 2;
            cornerRect.bottom = vh * 2;
            canvas.drawArc(cornerRect, 180, 90, true, bitmapState.paint);
            break;
        }
        case LEFT_BOTTOM: {
            // 높이와 너비를 두배로 늘려야함.
            // 원 중에서 좌하단을 그리면 됨.
            if (cornerRect == null) {
                cornerRect = new RectF();
            }
            cornerRect.left = 0;
            // Centered at (vw, 0), so the quarter from 90 to 180 degrees fills the bounds, with
            // the curve at the bottom-left corner.
            cornerRect.top = -vh;
            cornerRect.right = vw * 2;
            cornerRect.bottom = vh;
            canvas.drawArc(cornerRect, 90, 90, true, bitmapState.paint);
            break;
        }
        case RIGHT_TOP: {
            // 높이와 너비를 두배로 늘려야함.
            // 원 중에서 우상단을 그리면 됨.
            if (cornerRect == null) {
                cornerRect = new RectF();
            }
            // Centered at (0, vh), so the quarter from 270 to 360 degrees fills the bounds, with
            // the curve at the top-right corner.
            cornerRect.left = -vw;
            cornerRect.top = 0;
            cornerRect.right = vw;
            cornerRect.bottom = vh * 2;
            canvas.drawArc(cornerRect, 270, 90, true, bitmapState.paint);
            break;
        }
        case RIGHT_BOTTOM: {
            // 높이와 너비를 두배로 늘려야함.
            // 원 중에서 우하단을 그리면 됨.
            if (cornerRect == null) {
                cornerRect = new RectF();
            }
            // Centered at the origin, so the quarter from 0 to 90 degrees fills the bounds, with
            // the curve at the bottom-right corner.
            cornerRect.left = -vw;
            cornerRect.top = -vh;
            cornerRect.right = vw;
            cornerRect.bottom = vh;
            canvas.drawArc(cornerRect, 0, 90, true, bitmapState.paint);
            break;
        }
        default: {
            // 원형으로 그림. borderWidth가 있으면 테두리를 먼저 그림.
            float cx = vw * 0.5f;
            float cy = vh * 0.5f;
            // The circle fits the shorter side of the bounds and is centered in them. For example,
            // with 200x100 bounds the circle is at (100, 50) with radius 50.
            float radius = Math.min(vw, vh) * 0.5f;
            if (borderWidth > 0) {
                borderPaint.setColor(borderColor);
                canvas.drawCircle(cx, cy, radius, borderPaint);
                // With borderWidth = 0.1 the canvas is scaled to 0.9 about the center. The image
                // circle then ends at 90% of the radius, leaving a ring of borderColor that is a
                // tenth of the radius wide. restore below undoes the scale.
                float scale = 1f - borderWidth;
                canvas.save();
                canvas.scale(scale, scale, cx, cy);
            }
            canvas.drawCircle(cx, cy, radius, bitmapState.paint);
            if (borderWidth > 0) {
                canvas.restore();
            }

            // pressed 상태 표시
            if (pressed && borderPaint != null) {
                borderPaint.setColor(pressedColor);
                canvas.drawCircle(cx, cy, radius, borderPaint);
            }
            break;
        }
        }
    }

    // 짧은 변 기준으로 가운데 정사각형 영역을 잘라냄
    private static void fitCenterRect(int w, int h, RectF rect) {
        // Crops the centered square whose side is the shorter side. For example, 400x300 gives
        // (50, 0, 350, 300), and 300x400 gives (0, 50, 300, 350). A zero height makes the ratio
        // infinite and the rect empty, and 0x0 gives NaN, which takes the last branch and yields
        // (0, 0, 0, 0).
        float left = 0;
        float top;
        float right = w;
        float bottom = h;
        float ratio = right / bottom;
        if (ratio > 1f) {
            // 가로가 더 길면 좌우를 잘라냄.
            float delta = (right - bottom) * 0.5f;
            right -= delta;
            left = delta + 0f;
            top = 0;
        } else if (ratio < 1f) {
            // 세로가 더 길면 위아래를 잘라냄.
            float delta = (bottom - right) * 0.5f;
            top = delta + 0f;
            bottom -= delta;
        } else {
            // 종횡비가 같으면 꽉 채움.
            top = 0;
        }
        rect.set(left, top, right, bottom);
    }

    private void clipCorners(Canvas canvas) {
        // Runs only while cornerRadius is positive. Otherwise no clip is applied and shapes may
        // draw past the bounds.
        if (cornerRadius > 0) {
            Rect b = getBounds();
            viewRect.left   = b.left;
            viewRect.top    = b.top;
            viewRect.right  = b.right;
            viewRect.bottom = b.bottom;

            switch (cornerMode) {
            case LEFT:
                // For example, with right = 200 and cornerRadius = 10, the trim is 50 + 5, so the
                // clip ends at x = 145.
                viewRect.right  -= (int)(viewRect.right * 0.25f + 0.5f) + cornerRadius * 0.5f;
                break;
            case RIGHT:
                viewRect.left   += (int)(viewRect.right * 0.25f + 0.5f) + cornerRadius * 0.5f;
                break;
            case LEFT_TOP:
                // Each quarter mode trims cornerRadius from the two sides away from its curved
                // corner.
                viewRect.right  -= cornerRadius;
                viewRect.bottom -= cornerRadius;
                break;
            case LEFT_BOTTOM:
                viewRect.right  -= cornerRadius;
                viewRect.top    += cornerRadius;
                break;
            case RIGHT_TOP:
                viewRect.left   += cornerRadius;
                viewRect.bottom -= cornerRadius;
                break;
            case RIGHT_BOTTOM:
                viewRect.left   += cornerRadius;
                viewRect.top    += cornerRadius;
                break;
            default:
                break;
            }
            canvas.clipRect(viewRect);
        }
    }

    @Override
    public boolean isStateful() {
        // Returning false keeps the framework from calling onStateChange with new states.
        return stateful;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Scans for state_pressed, invalidates only when the pressed flag actually changes, and
        // returns true in that case. In every other case it defers to the base class.
        if (stateSet != null && stateful) {
            boolean pressed = false;
            for (int i = 0; i < stateSet.length; i++) {
                if (android.R.attr.state_pressed == stateSet[i]) {
                    pressed = true;
                    break;
                }
            }
            if (pressed != this.pressed) {
                this.pressed = pressed;
                invalidateSelf();
                return true;
            }
        }
        return super.onStateChange(stateSet);
    }

    /**
     * An int declared after its uses. It stays at 0 unless assigned, and clipCorners reads it both
     * as its enable test and as the trim amount.
     */
    private int cornerRadius = 0;
}
