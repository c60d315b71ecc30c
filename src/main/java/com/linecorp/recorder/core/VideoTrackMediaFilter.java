/*
 * Draws the input texture as a single quad into the output frame buffer, scaled to fit an optional
 * content rectangle and rotated by a set angle. CompositeMediaFilter callbacks rebuild the
 * program, track the frame buffer and texture, and call updateTransform after each change;
 * updateTransform does nothing until both frame buffer and texture exist. Rotation changes are
 * queued with post before they take effect.
 */
package com.linecorp.recorder.core;

import android.graphics.RectF;
import android.opengl.GLES20;

import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.filter.CompositeMediaFilter;
import com.linecorp.opengl.math.MathUtil;
import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.mesh.Rect2DMesh;
import com.linecorp.opengl.program.BasicShaderInfo;
import com.linecorp.opengl.program.RenderProgram;
import com.linecorp.opengl.transform.Basic2DTransform;

/* internal */ class VideoTrackMediaFilter extends CompositeMediaFilter {

    protected final Rect2DMesh mesh = new Rect2DMesh();
    protected final Basic2DTransform transform = new Basic2DTransform();

    protected Texture texture;
    protected RenderProgram renderProgram;
    protected FrameBuffer frameBuffer;
    protected RectF contentRect;
    protected int rotation;

    private int textureWidth;
    private int textureHeight;

    private int viewWidth;
    private int viewHeight;

    public VideoTrackMediaFilter() {
    }

    /**
     * The angle is normalized and truncated to an int; updateTransform treats only 90 and 270 as
     * quarter turns that swap the view sides.
     */
    public final void setRotation(final float rotDeg) {
        post(new Runnable() {
            @Override
            public void run() {
                rotation = (int)MathUtil.normalizeDegrees(rotDeg);
                updateTransform();
            }
        });
    }

    @Override
    public final void onSetInputBuffer(FrameBuffer inFb, boolean hasInput) {
        // The previous program is released before a new one is built with the shader variant for
        // hasInput, then sized to the input buffer.
        BasicShaderInfo shader = new BasicShaderInfo(hasInput);

        if (renderProgram != null) {
            renderProgram.release();
        }
        renderProgram = new RenderProgram(shader);

        frameBuffer = inFb;

        renderProgram.setOrtho(inFb.getWidth(), inFb.getHeight());
        updateTransform();
    }

    @Override
    public final void onSetInputTexture(Texture inputTexture) {
        texture = inputTexture;
        updateTransform();
    }

    @Override
    public final void onRemoveTexture() {
        texture = null;
    }

    @Override
    public final void onResizeBuffer(FrameBuffer outFb) {
        int w = outFb.getWidth();
        int h = outFb.getHeight();
        renderProgram.setOrtho(w, h);
        updateTransform();
    }

    @Override
    public final void onDrawWithMatrix(FrameBuffer outFb, Matrix4F texMatrix) {
        // With no texture nothing is drawn, and the output buffer keeps its previous contents.
        if (texture == null) {
            return;
        }

        outFb.bind();

        // Clears to transparent black so areas outside the scaled quad are empty.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        texture.bind();

        renderProgram.setTexMatrix(texMatrix);
        renderProgram.draw(mesh);
    }

    @Override
    public final void onDeactivate() {
        renderProgram.release();
        renderProgram = null;
        frameBuffer = null;
    }

    final synchronized void updateTransform() {
        if (frameBuffer == null || texture == null) {
            return;
        }

        textureWidth = texture.width;
        textureHeight = texture.height;

        viewWidth = frameBuffer.getWidth();
        viewHeight = frameBuffer.getHeight();

        RectF cur = new RectF(contentRect);

        // For quarter turns the view sides are swapped and the rect is rotated into texture space,
        // so scaling is computed as if unrotated. For example, a 1280x720 buffer at 90 degrees
        // gives viewWidth 720 and viewHeight 1280.
        if (rotation == 90 || rotation == 270) {
            viewWidth = frameBuffer.getHeight();
            viewHeight = frameBuffer.getWidth();

            MathUtil.rotateRect(cur, textureHeight, textureWidth, rotation);
        }

        transform.setScaleWithRect(textureWidth, textureHeight, viewWidth, viewHeight, cur);

        // The translation is rotated to match: (x, y) becomes (y, -x) at 90 and (-y, x) at 270.
        if (rotation == 90) {
            float x = transform.getTranslateX();
            float y = transform.getTranslateY();
            transform.setTranslate(y, -x);
        } else if (rotation == 270) {
            float x = transform.getTranslateX();
            float y = transform.getTranslateY();
            transform.setTranslate(-y, x);
        }

        // The negative angle is applied in radians to the model matrix.
        float radians = (float)Math.toRadians(-rotation);
        transform.setRotation(radians);

        renderProgram.setModelMatrix(transform.updateMatrix());
    }
}
