/*
 * Virtual surface listener that hands the filter renderer's SurfaceTexture to the camera manager
 * when the surface is created. It hands the texture again only when a surface change comes with a
 * different display rotation, and clears it with null when the surface is destroyed.
 */
package com.linecorp.recorder.camera.connectors;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.WindowManager;

import com.linecorp.opengl.filter.SurfaceMediaFilterRenderer;
import com.linecorp.recorder.camera.CameraManager;

public class CameraVideoTrackRendererVirtualSurfaceListener implements SurfaceMediaFilterRenderer.OnVirtualSurfaceListener {
    private final CameraManager cameraManager;
    private final Context context;
    /**
     * Display rotation at creation, or at the last change that differed.
     */
    private int lastRotation;

    public CameraVideoTrackRendererVirtualSurfaceListener(Context context, CameraManager cameraManager) {
        this.context = context.getApplicationContext();
        this.cameraManager = cameraManager;
    }

    @Override
    public final void onVirtualSurfaceCreated(SurfaceTexture surfaceTexture) {
        lastRotation = getDisplayRotation();
        cameraManager.setSurfaceTexture(surfaceTexture);
    }

    @Override
    public final void onVirtualSurfaceChanged(SurfaceTexture surfaceTexture) {
        int rotation = getDisplayRotation();
        if (lastRotation != rotation) {
            lastRotation = rotation;
            cameraManager.setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public final boolean onVirtualSurfaceDestroyed() {
        // The cast gives the null argument the SurfaceTexture type for overload resolution.
        this.cameraManager.setSurfaceTexture((SurfaceTexture) null);
        return false;
    }

    private int getDisplayRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }
}
