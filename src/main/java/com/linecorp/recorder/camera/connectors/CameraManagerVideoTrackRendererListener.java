/*
 * Camera manager listener that keeps a VideoTrackRenderer's preview size and crop rectangle in
 * step with the camera, then forwards each event to an optional wrapped listener. The viewport is
 * recomputed on open and configure, and on preview start only when the display rotation or
 * targetAspectRatio has changed since the last recomputation. updateViewport swaps the preview
 * dimensions for 90 or 270 degree orientations. It crops the frame centrally to targetAspectRatio
 * when that value is positive and differs from the frame's ratio.
 */
package com.linecorp.recorder.camera.connectors;

import android.content.Context;
import android.graphics.Rect;

import com.linecorp.recorder.camera.CameraManager;
import com.linecorp.recorder.camera.CameraState;
import com.linecorp.recorder.camera.CameraUtils;
import com.linecorp.recorder.core.VideoTrackRenderer;

public class CameraManagerVideoTrackRendererListener implements CameraManager.OnCameraManagerListener {
    private final VideoTrackRenderer renderer;
    private final CameraManager.OnCameraManagerListener listener;
    private final Context context;

    private int previewWidth;
    private int previewHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Width over height of the wanted output; 0 or less disables cropping. Changes take effect at
     * the next open, configure or preview start.
     */
    public float targetAspectRatio;
    private boolean pendingUpdate;
    /**
     * targetAspectRatio as of the last updateViewport, used to detect a change.
     */
    private float appliedAspectRatio;
    private int lastRotation;
    private Rect viewport = new Rect();

    public CameraManagerVideoTrackRendererListener(Context context, VideoTrackRenderer renderer, CameraManager.OnCameraManagerListener listener) {
        this.context = context.getApplicationContext();
        this.renderer = renderer;
        this.listener = listener;
    }

    @Override
    public final void onOpened(CameraState state) {
        lastRotation = CameraUtils.getDisplayRotation(context);
        updateViewport(state);
        if (listener != null) {
            listener.onOpened(state);
        }
    }

    @Override
    public final void onConfigured(CameraState state) {
        lastRotation = CameraUtils.getDisplayRotation(context);
        updateViewport(state);
        if (listener != null) {
            listener.onConfigured(state);
        }
    }

    @Override
    public final void onPreviewStopped(CameraState state) {
        if (listener != null) {
            listener.onPreviewStopped(state);
        }
    }

    @Override
    public final void onPreviewStarted(CameraState state) {
        int rotation = CameraUtils.getDisplayRotation(context);
        // A changed target ratio is remembered, so it is applied on this or a later preview start.
        if (targetAspectRatio != appliedAspectRatio) {
            pendingUpdate = true;
        }
        if (rotation != lastRotation) {
            lastRotation = rotation;
            updateViewport(state);
        } else if (pendingUpdate) {
            pendingUpdate = false;
            updateViewport(state);
        }
        if (listener != null) {
            listener.onPreviewStarted(state);
        }
    }

    @Override
    public final void onClosed(CameraState state) {
        if (listener != null) {
            listener.onClosed(state);
        }
    }

    @Override
    public final void onError(Exception e) {
        if (listener != null) {
            listener.onError(e);
        }
    }

    private void updateViewport(CameraState state) {
        appliedAspectRatio = targetAspectRatio;
        previewWidth = state.previewWidth;
        previewHeight = state.previewHeight;
        if (state.displayOrientation == 90 || state.displayOrientation == 270) {
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }
        renderer.setPreviewSize(previewWidth, previewHeight);
        float previewRatio = (float)previewWidth / previewHeight;
        // crop the preview to the target aspect ratio, centered
        if (targetAspectRatio > 0.f && targetAspectRatio != previewRatio) {
            int croppedW;
            int croppedH;
            // The preview is taller than the target, so keep the full width and trim the height;
            // with a 720x1280 preview (1280x720 rotated) and target 1.0, croppedH is 720 and the
            // rect is (0, 280, 720, 1000).
            if (previewRatio < targetAspectRatio) {
                croppedW = previewWidth;
                croppedH = (int)(((float)previewWidth / targetAspectRatio) + 0.5f);
            } else {
                // The preview is wider than the target, so keep the full height and trim the
                // width; target 0.5 on 720x1280 gives croppedW 640 and left 40.
                croppedW = (int)(((float)previewHeight * targetAspectRatio) + 0.5f);
                croppedH = previewHeight;
            }
            int left = (previewWidth - croppedW) / 2;
            int top = (previewHeight - croppedH) / 2;
            viewport.set(left, top, left + croppedW, top + croppedH);
            renderer.setCropRect(viewport);
            viewWidth = croppedW;
            viewHeight = croppedH;
        } else {
            // No crop: the viewport covers the whole rotated preview.
            renderer.setCropRect(null);
            viewport.set(0, 0, previewWidth, previewHeight);
            viewWidth = previewWidth;
            viewHeight = previewHeight;
        }
    }
}
