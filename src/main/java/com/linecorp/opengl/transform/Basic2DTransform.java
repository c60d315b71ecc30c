/*
 * Keeps a 2D translation, a scale for each axis and a Z rotation, and turns them into one
 * Matrix4F. The setScale methods derive scale and translation from the view size, the content size
 * and a target rect. updateMatrix must be called after any setter to rebuild the matrix, and
 * getMatrix returns it unchanged. The same matrix instance is overwritten by each updateMatrix
 * call.
 */
package com.linecorp.opengl.transform;

import android.graphics.RectF;

import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.math.Vector3F;

public class Basic2DTransform implements Transform {
    protected float translateX;
    protected float translateY;

    protected float scaleX = 1.f;
    protected float scaleY = 1.f;

    protected float rotation;

    private Matrix4F matrix = new Matrix4F();

    public final float getTranslateX() {
        return translateX;
    }

    public final float getTranslateY() {
        return translateY;
    }

    public final void setTranslate(float x, float y) {
        translateX = x;
        translateY = y;
    }

    /**
     * Non-positive sizes are silently ignored. With a rect, scale is the view-to-rect ratio times
     * the content size: vw 1080 and a rect 540 wide give scaleX 2 × w. Translation is the view
     * centre minus the rect centre, with Y negated.
     */
    public final void setScaleWithRect(float vw, float vh, float w, float h, RectF dstRect) {
        if (vw <= 0 || vh <= 0 || w <= 0 || h <= 0) {
            return;
        }

        if (dstRect.isEmpty()) {
            translateX = 0.f;
            translateY = 0.f;

            scaleX = w;
            scaleY = h;
            return;
        }

        float scaleX = vw / dstRect.width();
        float scaleY = vh / dstRect.height();

        translateX = vw * 0.5f - dstRect.centerX();
        translateY = -(vh * 0.5f - dstRect.centerY());

        scaleX *= w;
        scaleY *= h;

        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public final void setScaleWithSrcRect(float vw, float vh, float w, float h, RectF dstRect, ScaleType scaleType) {
        if (vw <= 0 || vh <= 0 || w <= 0 || h <= 0) {
            throw new IllegalArgumentException("Basic2DTransform setScaleWithSrcRect() is given parameters are wrong.");
        }
        if (dstRect != null && (dstRect.width() <= 0 || dstRect.height() <= 0)) {
            throw new IllegalArgumentException("Basic2DTransform setScaleWithSrcRect() is given parameters are wrong.");
        }

        if (dstRect == null) {
            translateX = 0.f;
            translateY = 0.f;

            scaleX = w;
            scaleY = h;
        } else {
            translateX = dstRect.centerX() - w * 0.5f;
            translateY = -(dstRect.centerY() - h * 0.5f);

            scaleX = dstRect.width();
            scaleY = dstRect.height();
        }

        if (scaleType == null || scaleType == ScaleType.FIT_XY) {
            return;
        }

        float viewAspectRatio = vw / vh;
        float imageAspectRatio = dstRect == null ?
                (w / h) :
                (dstRect.width() / dstRect.height());

        // Example: a 1000×500 view (aspect 2) with a 1000×1000 image (aspect 1) gives scaleFactor
        // 0.5. CENTER_INSIDE shrinks scaleY to 500, while CENTER_CROP grows scaleX to 2000; both
        // keep the image's aspect.
        if (scaleType == ScaleType.CENTER_INSIDE || scaleType == ScaleType.CENTER_CROP) {
            float scaleFactor = imageAspectRatio / viewAspectRatio;
            boolean isScaleY = ((scaleType == ScaleType.CENTER_INSIDE && scaleFactor > 1.0f)
                    || (scaleType == ScaleType.CENTER_CROP && scaleFactor < 1.0f));
            if (isScaleY) {
                scaleX /= scaleFactor;
            } else {
                scaleY *= scaleFactor;
            }
        }
    }

    public final void setRotation(float angle) {
        rotation = angle;
    }

    @Override
    public final Matrix4F updateMatrix() {
        // OpenGL reads the elements column-major, so elements 0–1 and 4–5 form the first two
        // columns and are scaled after the rotation is set. Elements 12–13 then hold the X and Y
        // translation.
        matrix.setAxisAngle(rotation, Vector3F.UNIT_Z);
        matrix.elements[ 0] *= scaleX;
        matrix.elements[ 1] *= scaleX;
        matrix.elements[ 4] *= scaleY;
        matrix.elements[ 5] *= scaleY;
        matrix.elements[12] = translateX;
        matrix.elements[13] = translateY;

        return matrix;
    }

    @Override
    public final Matrix4F getMatrix() {
        return matrix;
    }
}
