/*
 * Chains two filters: this filter draws into an intermediate TextureFrameBuffer, and an inner
 * filter then draws that buffer's texture into the real target. Buffer-taking calls go to the base
 * class with getRenderer(), which yields the intermediate buffer when one exists, and then to the
 * inner filter with the real buffer. The intermediate buffer is created in setInputBuffer and
 * freed in deactivate. setInnerFilter swaps the inner filter on the render thread by tearing the
 * chain down and rebuilding it.
 */
package com.linecorp.opengl.filter;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.TextureFrameBuffer;
import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.math.Vector3F;

public abstract class CompositeMediaFilter extends MediaFilter {

    /**
     * Both matrices come from Matrix4F.setReflection; textureOffsetMatrix is the reflection built
     * from UNIT_X multiplied by translateYMatrix.
     */
    private static final Matrix4F translateYMatrix;
    private static final Matrix4F textureOffsetMatrix;

    static {
        translateYMatrix = new Matrix4F();
        translateYMatrix.setReflection(Vector3F.UNIT_Y, new Vector3F(0.0F, 0.5F, 0));
        textureOffsetMatrix = new Matrix4F();
        textureOffsetMatrix.setReflection(Vector3F.UNIT_X, new Vector3F(0.5F, 0, 0));
        textureOffsetMatrix.multiply(translateYMatrix);
    }

    private MediaFilter innerFilter;
    private FrameBuffer inputBuffer;
    private boolean flipped;
    private Texture inputTexture;
    private TextureFrameBuffer intermediateBuffer;
    private boolean useOffsetMatrix = false;

    public final void setInnerFilter(final MediaFilter filter) {
        post(new Runnable() {
            @Override
            public void run() {
                // These are cached before teardown because removeTexture and deactivate clear
                // inputTexture and inputBuffer.
                final FrameBuffer tempBufferCache = inputBuffer;
                final Texture tempTextureCache = inputTexture;
                if (inputTexture != null) {
                    removeTexture(inputTexture);
                }
                if (inputBuffer != null) {
                    // Deactivation runs while the old inner filter is still set, so its
                    // intermediate buffer is removed and deleted.
                    deactivate();
                }
                if (innerFilter != null) {
                    // 既存のフィルターがあれば release する
                    innerFilter.release();
                }
                innerFilter = filter;
                if (innerFilter == null) {
                    // With a null filter, the cached buffer and texture are not reapplied.
                    return;
                }
                innerFilter.attachRenderer(renderer);
                if (tempBufferCache != null) {
                    // The buffer goes before the texture, because setInputBuffer builds the
                    // intermediate buffer that the new inner filter reads.
                    setInputBuffer(tempBufferCache, flipped);
                }
                if (tempTextureCache != null) {
                    setInputTexture(tempTextureCache);
                }
                requestRender();
            }
        });
    }

    // ================================================================
    // implement MediaFilter events for parent renderer

    @Override
    protected final void attachRenderer(final EGLRenderer renderer) {
        super.attachRenderer(renderer);
        if (innerFilter != null) {
            innerFilter.attachRenderer(renderer);
        }
    }

    @Override
    protected final void setInputBuffer(final FrameBuffer buffer, final boolean flipped) {
        this.inputBuffer = buffer;
        this.flipped = flipped;
        if (innerFilter != null) {
            // Created before super.setInputBuffer so that getRenderer already returns it; for
            // example, a 1280x720 input gets a 1280x720 intermediate target.
            intermediateBuffer = new TextureFrameBuffer(buffer.getWidth(), buffer.getHeight());
        }
        super.setInputBuffer(getRenderer(), flipped);
        if (innerFilter != null) {
            // The inner filter always gets flipped false, whatever value was passed in.
            innerFilter.setInputBuffer(buffer, false);
            innerFilter.setInputTexture(intermediateBuffer.texture);
        }
    }

    @Override
    protected final void setInputTexture(final Texture texture) {
        inputTexture = texture;
        super.setInputTexture(texture);
    }

    @Override
    protected final void removeTexture(final Texture texture) {
        super.removeTexture(texture);
        inputTexture = null;
    }

    @Override
    protected final void resizeBuffer(final FrameBuffer buffer) {
        if (innerFilter != null) {
            // The inner filter gives up the intermediate texture before setSize resizes it, and
            // gets it back after the resize.
            innerFilter.removeTexture(intermediateBuffer.texture);
            intermediateBuffer.setSize(buffer.getWidth(), buffer.getHeight());
        }
        super.resizeBuffer(getRenderer());
        if (innerFilter != null) {
            innerFilter.resizeBuffer(buffer);
            innerFilter.setInputTexture(intermediateBuffer.texture);
        }
    }

    @Override
    protected final void drawWithMatrix(final FrameBuffer buffer, final Matrix4F matrix) {
        super.drawWithMatrix(getRenderer(), matrix);
        if (innerFilter != null) {
            // The incoming matrix affects only the outer pass; the inner pass always uses one of
            // the two fixed matrices.
            innerFilter.drawWithMatrix(buffer, useOffsetMatrix ? textureOffsetMatrix : translateYMatrix);
        }
    }

    @Override
    protected final void deactivate() {
        if (innerFilter != null) {
            // The inner filter lets go of the intermediate texture before clearListeners deletes
            // it together with its framebuffer.
            innerFilter.removeTexture(intermediateBuffer.texture);
            innerFilter.deactivate();
            intermediateBuffer.clearListeners();
            intermediateBuffer = null;
        }
        super.deactivate();
        inputBuffer = null;
    }

    @Override
    protected final void release() {
        if (innerFilter != null) {
            innerFilter.release();
        }
        super.release();
    }

    // ================================================================
    // private

    private FrameBuffer getRenderer() {
        if (intermediateBuffer != null) {
            return intermediateBuffer;
        } else {
            return inputBuffer;
        }
    }
}
