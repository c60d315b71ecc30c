/*
 * Renders a Bitmap through a MediaFilter onto the main surface. setBitmap records the bitmap under
 * the object lock from any thread and asks for a frame. On an unforced frame, onDrawFrame takes
 * the bitmap on the render thread, replaces the GL texture and hands it to the
 * MediaFilterRenderManager. It reports progress as messages 4, 5 and 6, which onHandleMessage
 * forwards to the OnLoadTextureListener.
 */
package com.linecorp.opengl.filter;

import android.graphics.Bitmap;
import android.os.Message;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.MainFrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.TextureFactory;
import com.linecorp.opengl.math.Matrix4F;

public class ImageMediaFilterRenderer extends EGLRenderer {

    private FrameBuffer frameBuffer;
    private final MediaFilterRenderManager renderManager;

    private Texture bitmapTexture;
    /**
     * The separate hasPendingBitmap flag lets setBitmap(null) count as a request: it releases the
     * current texture without loading a new one.
     */
    private Bitmap pendingBitmap;
    private boolean hasPendingBitmap;

    public OnLoadTextureListener listener;

    public interface OnLoadTextureListener {

        void onLoadStart();

        void onLoadComplete();

        void onLoadError();
    }

    public ImageMediaFilterRenderer(final EGLRenderer.OnInitializeListener listener) {
        super(listener);
        renderManager = new MediaFilterRenderManager(this, false);
    }

    // ================================================================
    // implement events for event listeners

    @Override
    public final void onSurfaceReady(final int width, final int height) throws Exception {
        // Attach comes first, so setFrameBuffer below applies the buffer to the filter at once
        // instead of storing it as pending.
        renderManager.attach();

        // initialize main frame buffer
        frameBuffer = new MainFrameBuffer(width, height);
        renderManager.setFrameBuffer(frameBuffer);
    }

    @Override
    public final void onSizeChanged(final int width, final int height) {
        // ImageMediaFilterRendererはonSurfaceReadyの時にFrameBufferを初期化する
        frameBuffer.setSize(width, height);
    }

    @Override
    public final boolean onDrawFrame(final boolean forceUpdate) {
        Bitmap bitmapCache = null;
        // A forced redraw leaves any pending bitmap in place for the next unforced frame.
        if (!forceUpdate) {
            synchronized (this) {
                if (hasPendingBitmap) {
                    hasPendingBitmap = false;
                    if (pendingBitmap != null) {
                        bitmapCache = pendingBitmap;
                        pendingBitmap = null;
                    }
                    // The old texture is deleted before the new one is built; if the load below
                    // fails, no bitmap texture stays set.
                    releaseBitmapTexture();
                }
            }
            if (bitmapCache != null) {
                // 4: texture load started
                Message onLoadStartMessage = getEventHandler().obtainMessage(4);
                getEventHandler().sendMessage(onLoadStartMessage);
                try {
                    bitmapTexture = TextureFactory.createTextureFromBitmap(bitmapCache);
                    renderManager.setTexture(bitmapTexture);
                    // 5: texture load completed
                    Message onLoadCompleteMessage = getEventHandler().obtainMessage(5);
                    getEventHandler().sendMessage(onLoadCompleteMessage);
                } catch (Exception e) {
                    // 6: texture load failed
                    Message textureLoadErrorMessage = getEventHandler().obtainMessage(6, e);
                    getEventHandler().sendMessage(textureLoadErrorMessage);
                }
            }
        }
        // Draws every frame, whether or not a bitmap arrived, and always reports success.
        renderManager.drawFrame(Matrix4F.IDENTITY);
        return true;
    }

    @Override
    public final void onRelease() {
        releaseBitmapTexture();
        // Detach keeps the filter as pending, so a later attach in onSurfaceReady reuses it.
        renderManager.detach();
        frameBuffer.clearListeners();
    }

    @Override
    public final void onHandleMessage(final Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case 4:
                if (listener != null) {
                    listener.onLoadStart();
                }
                break;
            case 5:
                if (listener != null) {
                    listener.onLoadComplete();
                }
                break;
            case 6:
                if (listener != null) {
                    listener.onLoadError();
                }
                break;
        }
    }

    // ================================================================
    // public

    public final void setFilter(final MediaFilter filter) {
        // Runs on the render thread, where the manager makes its GL calls.
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                renderManager.setFilter(filter);
                requestRender();
            }
        });
    }

    public final synchronized void setBitmap(final Bitmap bitmap) {
        this.pendingBitmap = bitmap;
        this.hasPendingBitmap = true;
        // 最後にBitmapを指定したらOnDrawFrameメソッドが呼ばれるようにrequestRender() を呼ぶ
        requestRender();
    }

    // ================================================================
    // private

    private void releaseBitmapTexture() {
        if (bitmapTexture != null) {
            renderManager.setTexture(null);
            bitmapTexture.delete();
            bitmapTexture = null;
            // Also discards a bitmap that has not been loaded yet, but only when a texture
            // existed.
            pendingBitmap = null;
        }
    }
}
