/*
 * Maps front and back camera facing to the Camera.CameraInfo facing constants held in value.
 */
package com.linecorp.recorder.camera;

import android.hardware.Camera;

public enum CameraFacing {

    FRONT(Camera.CameraInfo.CAMERA_FACING_FRONT),

    BACK(Camera.CameraInfo.CAMERA_FACING_BACK);

    final int value;

    CameraFacing(int value) {
        this.value = value;
    }
}
