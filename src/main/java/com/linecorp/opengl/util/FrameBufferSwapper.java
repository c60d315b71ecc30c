/*
 * Draws a texture into a framebuffer as a full rectangle mesh. A 2D transform fits the texture
 * into the framebuffer using an optional source region, a scale type and a rotation. The
 * constructor and setRegion store the settings and call updateTransform, which recomputes the
 * model matrix and the ortho projection. draw then binds the framebuffer, clears it and renders
 * with whatever matrices were last computed.
 */
package com.linecorp.opengl.util;

import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.math.MathUtil;
import com.linecorp.opengl.mesh.Rect2DMesh;
import com.linecorp.opengl.program.BasicShaderInfo;
import com.linecorp.opengl.program.RenderProgram;
import com.linecorp.opengl.transform.Basic2DTransform;
import com.linecorp.opengl.transform.ScaleType;

public class FrameBufferSwapper {
    private final Rect2DMesh mesh;
    private final Basic2DTransform transform;
    private final RenderProgram program;
    private final FrameBuffer frameBuffer;
    private Texture texture;
    private final boolean flipped;

    private RectF region;
    private ScaleType scaleType;
    private int rotation;
    private float textureWidth;
    private float textureHeight;
    private float frameWidth;
    private float frameHeight;

    public FrameBufferSwapper(final Texture texture
            , final FrameBuffer frameBuffer
            , final RectF region
            , final ScaleType scaleType
            , final int rotation
            , final boolean flipped
    ) {
        this.texture = texture;
        this.frameBuffer = frameBuffer;
        this.flipped = flipped;

        // External OES textures need a different shader sampler, so the target chosen here fixes
        // the program variant for the life of this object.
        boolean isTextureExternal = texture != null && texture.target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;

        program = new RenderProgram(new BasicShaderInfo(isTextureExternal));
        mesh = new Rect2DMesh(true);
        transform = new Basic2DTransform();

        if (region == null) {
            this.region = null;
        } else {
            // Copied so later changes to the caller's rectangle do not alter the stored region.
            this.region = new RectF(region);
        }

        this.scaleType = scaleType;
        this.rotation = MathUtil.normalizeDegrees(rotation);

        updateTransform();
    }

    public final void setRegion(RectF region, ScaleType scaleType) {
        if (region == null) {
            this.region = null;
        } else {
            this.region = new RectF(region);
        }

        this.scaleType = scaleType;

        updateTransform();
    }

    /**
     * The transform is not recomputed here; after the texture or framebuffer size changes,
     * updateTransform must be called first.
     */
    public final void draw() {
        frameBuffer.bind();
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        texture.bind();
        program.draw(mesh);
    }

    /**
     * Only the program is released; the mesh, texture and framebuffer are left untouched.
     */
    public final void release() {
        if (program != null) {
            program.release();
        }
    }

    /**
     * Returns without touching the program when either the texture or the framebuffer is missing,
     * so the previous matrices stay in effect.
     */
    public final synchronized void updateTransform() {
        if (texture == null || this.frameBuffer == null) {
            return;
        }

        textureWidth = texture.width;
        textureHeight = texture.height;
        frameWidth = frameBuffer.getWidth();
        frameHeight = frameBuffer.getHeight();

        // In flipped mode the rotation is applied by the transform itself. For 90 and 270 degrees
        // the frame is fitted as if its sides were swapped, for example 1080x1920 is treated as
        // 1920x1080.
        if (flipped) {
            if (rotation == 90 || rotation == 270) {
                frameWidth = this.frameBuffer.getHeight();
                frameHeight = this.frameBuffer.getWidth();
            }
            transform.setScaleWithSrcRect(textureWidth, textureHeight, frameWidth, frameHeight, region, scaleType);

            if (rotation == 90) {
                float tx = transform.getTranslateX();
                float ty = transform.getTranslateY();
                // Turns the translation vector by +90 degrees, for example (10, 20) becomes (-20,
                // 10), so the offset follows the rotated content.
                transform.setTranslate(-ty, tx);
            } else if (rotation == 270) {
                float tx = transform.getTranslateX();
                float ty = transform.getTranslateY();
                // Turns the translation by 270 degrees, for example (10, 20) becomes (20, -10).
                transform.setTranslate(ty, -tx);
            }
            transform.setRotation((float)Math.toRadians(rotation));
        } else {
            // In the non-flipped mode the transform gets no rotation; only the region is rotated
            // into frame coordinates. A temporary copy is used so the stored region stays
            // unrotated.
            if (region != null && ((rotation == 90) || (rotation == 270))) {
                RectF temporaryRegion = new RectF(region);
                MathUtil.rotateRect(temporaryRegion, frameHeight, frameWidth, rotation);
                transform.setScaleWithSrcRect(textureWidth, textureHeight, frameWidth, frameHeight, temporaryRegion, scaleType);
            } else {
                transform.setScaleWithSrcRect(textureWidth, textureHeight, frameWidth, frameHeight, region, scaleType);
            }
        }

        // The projection always uses the real framebuffer dimensions, even when the fit above used
        // swapped ones.
        program.setOrtho(frameBuffer.getWidth(), frameBuffer.getHeight());
        program.setModelMatrix(transform.updateMatrix());
    }
}
