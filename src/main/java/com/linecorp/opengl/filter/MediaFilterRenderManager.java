/*
 * Connects one MediaFilter to a frame buffer and an input texture, and keeps the filter's inputs
 * consistent as any of the three changes. Before attach, the setters only record pending values;
 * attach applies them, and detach tears the filter down but keeps it pending. While attached,
 * teardown removes the texture before deactivating, and setup sets the input buffer, then the
 * texture, then registers the size listener.
 */
package com.linecorp.opengl.filter;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.math.Matrix4F;

public class MediaFilterRenderManager {

    private final EGLRenderer renderer;
    /**
     * Passed to the filter as the flipped flag of setInputBuffer.
     */
    private final boolean virtualSurface;

    private MediaFilter filter;
    private MediaFilter pendingFilter;
    private FrameBuffer frameBuffer;
    private FrameBuffer pendingFrameBuffer;
    private Texture texture;
    private Texture pendingTexture;
    private boolean attached;

    private InternalFrameBufferResizeListener resizeListener = new InternalFrameBufferResizeListener();

    public MediaFilterRenderManager(EGLRenderer renderer, boolean virtualSurface) {
        super();
        this.renderer = renderer;
        this.virtualSurface = virtualSurface;
    }

    public final void attach() {
        attached = true;
        // attachFilter stores the buffer and texture even when no filter is pending, so a later
        // setFilter can apply them.
        attachFilter(pendingFilter, pendingFrameBuffer, pendingTexture);
    }

    public final boolean drawFrame(final Matrix4F transformMatrix) {
        if (filter != null && frameBuffer != null) {
            filter.drawWithMatrix(frameBuffer, transformMatrix);
            return true;
        }
        return false;
    }

    public final void detach() {
        MediaFilter filterCache = filter;
        detachFilter();
        pendingFilter = filterCache;
        // The buffer and texture are forgotten, so after the next attach the caller must supply
        // them again, as onSurfaceReady does with setFrameBuffer.
        pendingFrameBuffer = null;
        pendingTexture = null;
        attached = false;
    }

    private void attachFilter(MediaFilter filter, FrameBuffer frameBuffer, Texture texture) {
        this.filter = filter;
        this.texture = texture;
        this.frameBuffer = frameBuffer;
        if (this.filter != null) {
            this.filter.attachRenderer(renderer);
            if (this.frameBuffer != null) {
                this.filter.setInputBuffer(this.frameBuffer, virtualSurface);
                // The texture is applied only when a frame buffer exists; otherwise it stays
                // stored until setFrameBuffer applies it.
                if (this.texture != null) {
                    this.filter.setInputTexture(this.texture);
                }
                this.frameBuffer.addSizeListener(resizeListener);
            }
        }
    }

    private void detachFilter() {
        if (filter != null) {
            if (frameBuffer != null) {
                frameBuffer.removeSizeListener(resizeListener);
                if (texture != null) {
                    filter.removeTexture(texture);
                }
                filter.deactivate();
            }
            // release drops the filter's renderer, so posts to the filter queue until attachFilter
            // calls attachRenderer again.
            filter.release();
        }
        filter = null;
        texture = null;
        frameBuffer = null;
    }

    public final void setFilter(MediaFilter filter) {
        if (!attached) {
            pendingFilter = filter;
        } else {
            Texture textureCache = texture;
            FrameBuffer frameBufferCache = frameBuffer;
            detachFilter();
            // TODO: texture==null の時テクスチャのコールバックが呼ばれない
            attachFilter(filter, frameBufferCache, textureCache);
        }
    }

    public final void setFrameBuffer(FrameBuffer frameBuffer) {
        if (!attached) {
            pendingFrameBuffer = frameBuffer;
        } else {
            if (filter != null) {
                if (this.frameBuffer != null) {
                    this.frameBuffer.removeSizeListener(resizeListener);
                    if (texture != null) {
                        filter.removeTexture(texture);
                    }
                    filter.deactivate();
                }
                if (frameBuffer != null) {
                    filter.setInputBuffer(frameBuffer, virtualSurface);
                    if (texture != null) {
                        filter.setInputTexture(texture);
                    }
                    frameBuffer.addSizeListener(resizeListener);
                }
            }
            // With no filter, the buffer is stored without a size listener; attachFilter registers
            // one when a filter arrives.
            this.frameBuffer = frameBuffer;
        }
    }

    public final void setTexture(Texture texture) {
        if (!attached) {
            pendingTexture = texture;
        } else {
            // Without a filter or a buffer, the texture is only stored, and attachFilter or
            // setFrameBuffer applies it later.
            if (filter != null && frameBuffer != null) {
                if (this.texture != null) {
                    filter.removeTexture(this.texture);
                }
                if (texture != null) {
                    filter.setInputTexture(texture);
                }
            }
            this.texture = texture;
        }
    }

    class InternalFrameBufferResizeListener implements FrameBuffer.OnUpdateSizeListener {

        @Override
        public final void onSizeChanged(FrameBuffer frameBuffer) {
            if (filter != null) {
                // Forwards each size change of the registered buffer to filter.resizeBuffer.
                filter.resizeBuffer(frameBuffer);
            }
        }
    }
}
