/*
 * Connects a TextureView's SurfaceTexture lifecycle to an EGLRenderer. Availability attaches a new
 * Surface, size changes become resize requests, and destruction stops rendering.
 */
package com.linecorp.opengl;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;

public class EGLRendererSurfaceTextureListener implements TextureView.SurfaceTextureListener {

    public EGLRendererSurfaceTextureListener(EGLRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The wrapping Surface is released by the renderer when it is detached.
        renderer.attachSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Device-specific width workaround for ASUS_Z00AD models
        final int workaround;
        if (Build.MODEL.startsWith("ASUS_Z00AD")) {
            workaround = width - 1;
        } else {
            workaround = width;
        }
        renderer.setSurfaceSize(workaround, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // detachSurface returns false, so TextureView leaves releasing the SurfaceTexture to the
        // app.
        return renderer.detachSurface();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private final EGLRenderer renderer;
}
