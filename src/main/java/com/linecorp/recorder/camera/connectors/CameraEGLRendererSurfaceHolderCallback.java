/*
 * Surface holder callback for an EGL renderer that also watches display rotation. It records the
 * rotation when the surface is created. When a later surface change comes with a different
 * rotation, it asks the camera manager to reapply its configuration after the base class has
 * handled the change.
 */
package com.linecorp.recorder.camera.connectors;

import android.content.Context;
import android.view.SurfaceHolder;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.EGLRendererSurfaceHolderCallback;
import com.linecorp.recorder.camera.CameraManager;
import com.linecorp.recorder.camera.CameraUtils;

public class CameraEGLRendererSurfaceHolderCallback extends EGLRendererSurfaceHolderCallback {
    private final CameraManager cameraManager;
    private final Context context;
    private int lastRotation;

    public CameraEGLRendererSurfaceHolderCallback(Context context, CameraManager cameraManager, EGLRenderer renderer) {
        super(renderer);
        this.cameraManager = cameraManager;
        this.context = context;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        lastRotation = CameraUtils.getDisplayRotation(context);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
        int rotation = CameraUtils.getDisplayRotation(context);
        // Surface changes without a rotation change, such as a resize, leave the camera
        // configuration alone.
        if (lastRotation != rotation) {
            lastRotation = rotation;
            cameraManager.reapplyConfig();
        }
    }
}
