package com.linecorp.opengl.filter;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.math.Matrix4F;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Lifecycle base driven by the render manager: the protected methods forward to the on* hooks that
 * subclasses implement.
 */
public abstract class MediaFilter {

    public EGLRenderer renderer;

    /**
     * Concurrent because post can be called from any thread before a renderer is attached.
     */
    protected Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

    private synchronized EGLRenderer getRenderer() {
        return renderer;
    }

    public final void requestRender() {
        EGLRenderer currentRenderer = getRenderer();
        if (currentRenderer != null) {
            currentRenderer.requestRender();
        }
    }

    /**
     * With no renderer, the task is queued and handed over in attachRenderer. After release the
     * renderer is null, so tasks queue again.
     */
    public final void post(Runnable runnable) {
        EGLRenderer currentRenderer = getRenderer();
        if (currentRenderer != null) {
            currentRenderer.runOnRenderThread(runnable);
        } else {
            pendingTasks.add(runnable);
        }
    }

    // ================================================================
    // event for renderer to attach and detach

    protected void attachRenderer(final EGLRenderer newRenderer) {
        synchronized (this) {
            renderer = newRenderer;
        }
        // Drained in insertion order through newRenderer.post, after the new renderer is visible to post.
        Runnable tmpTask = pendingTasks.poll();
        while (tmpTask != null) {
            newRenderer.post(tmpTask);
            tmpTask = pendingTasks.poll();
        }
    }

    protected void setInputBuffer(final FrameBuffer frameBuffer, boolean flipped) {
        onSetInputBuffer(frameBuffer, flipped);
    }

    protected void setInputTexture(final Texture texture) {
        onSetInputTexture(texture);
    }

    /**
     * The texture argument is not passed on; subclasses are only told that a texture was removed.
     */
    protected void removeTexture(final Texture texture) {
        onRemoveTexture();
    }

    protected void resizeBuffer(final FrameBuffer frameBuffer) {
        onResizeBuffer(frameBuffer);
    }

    protected void drawWithMatrix(final FrameBuffer frameBuffer, final Matrix4F matrix) {
        onDrawWithMatrix(frameBuffer, matrix);
    }

    protected void deactivate() {
        onDeactivate();
    }

    // ================================================================
    // event for subclasses to draw by FrameBuffer

    public abstract void onSetInputBuffer(FrameBuffer frameBuffer, boolean flipped);

    public abstract void onSetInputTexture(Texture texture);

    public abstract void onRemoveTexture();

    public abstract void onResizeBuffer(FrameBuffer frameBuffer);

    public abstract void onDrawWithMatrix(FrameBuffer frameBuffer, Matrix4F matrix);

    public abstract void onDeactivate();

    /**
     * Only drops the renderer. Later post calls queue until the next attachRenderer.
     */
    protected synchronized void release() {
        renderer = null;
    }
}
