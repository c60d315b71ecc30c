/*
 * Mutable set of wanted camera settings with defaults: NV21 formats, back facing, auto flash and
 * continuous-video focus. copy() makes a field-by-field duplicate, so the holder and the camera
 * thread can each work on their own instance. needsReconfigure compares two configs for the
 * changes that need a restart.
 */
package com.linecorp.recorder.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.text.TextUtils;

public class CameraPreferredConfig {
    int previewWidth = 0;
    int previewHeight = 0;
    public int previewFormat = ImageFormat.NV21;

    int pictureWidth = 0;
    int pictureHeight = 0;
    int pictureFormat = ImageFormat.NV21;
    int pictureJpegQuality = 100;

    public int fps = 0;
    public float zoomRatio = 1f;
    public String flashMode = Camera.Parameters.FLASH_MODE_AUTO;
    public String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

    /**
     * DEFAULT_FACING is a static constant, so it is set when the class is initialised, before any
     * instance field, even though it is declared below.
     */
    public CameraFacing facing = DEFAULT_FACING;

    public static final CameraFacing DEFAULT_FACING = CameraFacing.BACK;

    /**
     * TextUtils.isEmpty is true for both null and "", so both throw and leave the old mode in
     * place.
     */
    public final void setFocusMode(String focusMode) {
        if (!TextUtils.isEmpty(focusMode)) {
            this.focusMode = focusMode;
        } else {
            throw new IllegalArgumentException("focusMode is empty string.");
        }
    }

    /**
     * Strings and the enum value are shared, not duplicated; both are immutable.
     */
    public final CameraPreferredConfig copy() {
        CameraPreferredConfig config = new CameraPreferredConfig();

        config.previewWidth = previewWidth;
        config.previewHeight = previewHeight;
        config.previewFormat = previewFormat;

        config.pictureWidth = pictureWidth;
        config.pictureHeight = pictureHeight;
        config.pictureFormat = pictureFormat;
        config.pictureJpegQuality = pictureJpegQuality;


        config.fps = fps;
        config.zoomRatio = zoomRatio;
        config.flashMode = flashMode;
        config.focusMode = focusMode;

        config.facing = facing;
        return config;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Only facing, preview size and fps count. For example, 1280x720 against 1920x1080 gives true,
     * while configs that differ only in flash, focus, zoom or picture settings give false.
     */
    public static boolean needsReconfigure(CameraPreferredConfig a, CameraPreferredConfig b) {
        if (a.facing != b.facing) {
            return true;
        }

        if (a.previewWidth != b.previewWidth
                || a.previewHeight != b.previewHeight) {
            return true;
        }

        if (a.fps != b.fps) {
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        return "CameraPreferredConfig{" +
                "previewWidth=" + previewWidth +
                ", previewHeight=" + previewHeight +
                ", previewFormat=" + previewFormat +
                ", pictureWidth=" + pictureWidth +
                ", pictureHeight=" + pictureHeight +
                ", pictureFormat=" + pictureFormat +
                ", pictureJpegQuality=" + pictureJpegQuality +
                ", fps=" + fps +
                ", zoomRatio=" + zoomRatio +
                ", flashMode='" + flashMode + '\'' +
                ", focusMode='" + focusMode + '\'' +
                ", facing=" + facing +
                '}';
    }
}
