/*
 * Draws the frames of a SurfaceTexture, backed by an external OES texture from a
 * VirtualSurfaceManager, through a MediaFilter onto the main frame buffer. The virtual surface
 * manager reports texture creation, resize and release through
 * InternalVirtualSurfaceManagerListener. That listener wires the main buffer and the texture into
 * the MediaFilterRenderManager and posts messages 4, 5 and 6, which onHandleMessage turns into
 * OnVirtualSurfaceListener calls on the event handler's thread. Public setters post their work to
 * the render thread, and onSurfaceReady must run first because it creates mainFrameBuffer and
 * attaches the manager.
 */
package com.linecorp.opengl.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES10;
import android.opengl.GLES20;
import android.os.Message;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.MainFrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.math.Matrix4F;

public class SurfaceMediaFilterRenderer extends EGLRenderer {

    /**
     * Created in onSurfaceReady, but handed to the render manager only when the surface texture is
     * created, and taken back when it is released.
     */
    protected FrameBuffer mainFrameBuffer;

    public final MediaFilterRenderManager renderManager;
    public final VirtualSurfaceManager virtualSurfaceManager;

    /**
     * Starts at IDENTITY and keeps the last non-null transform, so a frame without a fresh matrix
     * reuses it.
     */
    private Matrix4F lastMatrix = Matrix4F.IDENTITY;
    public OnVirtualSurfaceListener listener;

    public interface OnVirtualSurfaceListener {

        void onVirtualSurfaceCreated(final SurfaceTexture texture);

        void onVirtualSurfaceChanged(final SurfaceTexture texture);

        boolean onVirtualSurfaceDestroyed();
    }

    public SurfaceMediaFilterRenderer(final EGLRenderer.OnInitializeListener listener) {
        super(listener);
        renderManager = new MediaFilterRenderManager(this, true);
        virtualSurfaceManager = new VirtualSurfaceManager(this, new InternalVirtualSurfaceManagerListener());
    }

    // ================================================================
    // implement events for event listeners

    @Override
    public final void onSurfaceReady(int width, int height) throws Exception {
        mainFrameBuffer = new MainFrameBuffer(width, height);
        VirtualSurfaceManager manager = virtualSurfaceManager;
        EGLRenderer managerRenderer = manager.renderer;
        String extension = VirtualSurfaceManager.OES_EXTENSION;
        // the required extension has to be listed in the GL extensions string, which is cached on the renderer
        boolean supported = false;
        if (extension != null) {
            // The extensions string is queried from GL once and cached on the renderer; a null
            // extension name leaves supported false, so the check fails.
            if (managerRenderer.extensions == null) {
                managerRenderer.extensions = GLES10.glGetString(GLES10.GL_EXTENSIONS);
            }
            if (managerRenderer.extensions != null) {
                supported = managerRenderer.extensions.contains(extension);
            }
        }
        if (!supported) {
            throw new Exception("This device can not support GL_TEXETURE_EXTERNAL_OES.");
        }
        // Reapplies the manager's current active flag now that a GL context is current.
        manager.setActive(manager.active);
        renderManager.attach();
    }

    protected void attachMainBuffer(Texture texture) {
        // attach main buffer
        renderManager.setFrameBuffer(mainFrameBuffer);
    }

    protected void detachMainBuffer() {
        renderManager.setFrameBuffer(null);
    }

    @Override
    public final void onSizeChanged(int width, int height) {
        // The texture follows the view size only when a surface texture exists and both of the
        // manager's width and height fields are null; it is detached before the buffer resizes and
        // attached again afterwards.
        if (virtualSurfaceManager.hasSurfaceTexture() && isIdle()) {
            // detach the texture while the main frame buffer is resized
            renderManager.setTexture(null);
        }
        mainFrameBuffer.setSize(width, height);
        if (virtualSurfaceManager.hasSurfaceTexture() && isIdle()) {
            // resize the texture for surfaceTexture.
            virtualSurfaceManager.resizeTexture(virtualSurfaceManager.getWidth(), virtualSurfaceManager.getHeight());
            renderManager.setTexture(virtualSurfaceManager.texture);

            // send the modified size as the message to listener who holds SurfaceTexture.
            VirtualSurfaceHolder holder = new VirtualSurfaceHolder(virtualSurfaceManager.surfaceTexture, width, height);
            // Unlike the resize callback, this holder carries the view size, not the texture size;
            // onHandleMessage reads only its surfaceTexture.
            Message textureChangeMessage = getEventHandler().obtainMessage(5, holder);
            getEventHandler().sendMessage(textureChangeMessage);
        }
    }

    @Override
    public boolean onDrawFrame(final boolean forceMode) {
        // Draws only on unforced frames where the surface is larger than 1 on some axis; a 1x1
        // surface, or a forced frame, is cleared to transparent black instead.
        if (!forceMode && (surfaceWidth > 1 || surfaceHeight > 1)) {
            Matrix4F transformMatrix = virtualSurfaceManager.getTransformMatrix();
            if (transformMatrix != null) {
                lastMatrix = transformMatrix;
            } else {
                transformMatrix = lastMatrix;
            }
            // Returns false when the manager has no filter or no frame buffer, for example before
            // the surface texture is created.
            return renderManager.drawFrame(transformMatrix);
        } else {
            // clear to delete previous screen
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            return true;
        }
    }

    @Override
    public void onRelease() {
        // Detach runs first, so the filter is torn down before the virtual surface manager
        // releases its resources.
        renderManager.detach();
        virtualSurfaceManager.release();
        mainFrameBuffer.clearListeners();
    }

    @Override
    public final void onHandleMessage(final Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            // SurfaceTexture
            case 4:
                if (listener != null) {
                    VirtualSurfaceHolder holder = (VirtualSurfaceHolder) msg.obj;
                    listener.onVirtualSurfaceCreated(holder.surfaceTexture);
                }
                break;
            case 5:
                if (listener != null) {
                    VirtualSurfaceHolder holder = (VirtualSurfaceHolder) msg.obj;
                    listener.onVirtualSurfaceChanged(holder.surfaceTexture);
                }
                break;
            case 6:
                // The holder is read outside the listener check because the fallback path needs it
                // to release the surface texture.
                VirtualSurfaceHolder holder = (VirtualSurfaceHolder) msg.obj;
                if (listener != null) {
                    // release is left to the listener
                    listener.onVirtualSurfaceDestroyed();
                } else {
                    holder.surfaceTexture.release();
                }
                break;
        }
    }

    // ================================================================
    // public

    public void setFilter(final MediaFilter filter) {
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                renderManager.setFilter(filter);
                requestRender();
            }
        });
    }

    /**
     * The sizes, nulls included, go unchanged to virtualSurfaceManager.setSize on the render
     * thread, followed by a redraw.
     */
    public synchronized void setSurfaceSize(final Integer width, final Integer height) {
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                virtualSurfaceManager.setSize(width, height);
                requestRender();
            }
        });
    }

    public void setVirtualSurfaceListener(OnVirtualSurfaceListener l) {
        // The listener is stored at once on the caller's thread, while the manager's active flag,
        // true only for a non-null listener, changes later on the render thread.
        listener = l;
        final boolean newActive = l != null;
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                virtualSurfaceManager.setActive(newActive);
                requestRender();
            }
        });
    }

    /**
     * Hook run in onSurfaceTextureResized before the resized texture is handed to the render
     * manager; subclasses may override it.
     */
    protected void onSurfaceReset() {
        // intentionally left blank
    }

    class InternalVirtualSurfaceManagerListener implements VirtualSurfaceManager.VirtualSurfaceManagerListener {

        @Override
        public final void onSurfaceTextureCreated(Texture texture, SurfaceTexture surface) {
            // Attaching the buffer first lets setTexture pass the texture straight to the filter.
            attachMainBuffer(texture);
            renderManager.setTexture(texture);

            // send SurfaceTexture created.
            VirtualSurfaceHolder holder = new VirtualSurfaceHolder(surface, texture.width, texture.height);
            Message textureCreatedMessage = getEventHandler().obtainMessage(4, holder);
            getEventHandler().sendMessage(textureCreatedMessage);
        }

        @Override
        public final void onBeforeResize() {
            // Takes the texture away from the filter; onSurfaceTextureResized hands it back.
            renderManager.setTexture(null);
        }

        @Override
        public final void onSurfaceTextureResized(Texture texture, SurfaceTexture surface) {
            onSurfaceReset();
            renderManager.setTexture(texture);
            VirtualSurfaceHolder holder = new VirtualSurfaceHolder(surface, texture.width, texture.height);
            Message textureChangeMessage = getEventHandler().obtainMessage(5, holder);
            getEventHandler().sendMessage(textureChangeMessage);
        }

        @Override
        public final void onSurfaceTextureReleased(Texture texture, SurfaceTexture surface) {
            // Clearing the texture first leaves only the deactivation for detachMainBuffer to do.
            renderManager.setTexture(null);
            detachMainBuffer();

            VirtualSurfaceHolder holder = new VirtualSurfaceHolder(surface, texture.width, texture.height);
            Message textureDestroyedMessage = getEventHandler().obtainMessage(6, holder);
            getEventHandler().sendMessage(textureDestroyedMessage);
        }
    }

    // ================================================================
    // private methods

    protected final synchronized SurfaceTexture getSurfaceTexture() {
        return virtualSurfaceManager.surfaceTexture;
    }

    private boolean isIdle() {
        return virtualSurfaceManager.width == null && virtualSurfaceManager.height == null;
    }

    /**
     * Carries the SurfaceTexture and a size to the event handler in msg.obj for messages 4, 5 and
     * 6.
     */
    class VirtualSurfaceHolder {

        SurfaceTexture surfaceTexture;
        int width;
        int height;

        public VirtualSurfaceHolder(SurfaceTexture surfaceTexture, int width, int height) {
            super();
            this.surfaceTexture = surfaceTexture;
            this.width = width;
            this.height = height;
        }
    }
}
