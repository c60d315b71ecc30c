/*
 * Connects a SurfaceView holder's lifecycle to an EGLRenderer. Creation attaches the surface and
 * starts rendering, size changes become resize requests, and destruction stops the renderer and
 * releases the surface.
 */
package com.linecorp.opengl;

import android.os.Build;
import android.view.SurfaceHolder;

public class EGLRendererSurfaceHolderCallback implements SurfaceHolder.Callback {

    public EGLRendererSurfaceHolderCallback(EGLRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        renderer.attachSurface(holder.getSurface());
    }

	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// Device-specific width workaround for ASUS_Z00AD models
    	final int workaround;
    	if (Build.MODEL.startsWith("ASUS_Z00AD")) {
    		workaround = width - 1;
    	} else {
    		workaround = width;
    	}
        // setSurfaceSize ignores a zero width or height.
        renderer.setSurfaceSize(workaround, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        renderer.detachSurface();
    }
    

    private final EGLRenderer renderer;
}
