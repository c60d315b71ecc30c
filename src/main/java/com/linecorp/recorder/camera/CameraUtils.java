/*
 * Static helpers that pick camera settings from what a legacy android.hardware.Camera reports, and
 * that guard exclusive use of the camera. A shared lock and flag let one caller at a time hold the
 * camera. acquireCamera blocks up to seven seconds for the flag to clear, and releaseCamera clears
 * it and wakes waiters, so each successful acquire needs a matching release. The other methods
 * take Camera.Parameters or a camera id and return the requested value when it is supported,
 * otherwise a close match, the device's current value or a default.
 */
package com.linecorp.recorder.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {
    /**
     * Monitor for cameraInUse; acquireCamera waits on it and releaseCamera notifies on it.
     */
    private static Object lock = new Object();
    /**
     * True between a successful acquireCamera and the next releaseCamera; read and written only
     * while holding lock.
     */
    private static boolean cameraInUse = false;

    public static void acquireCamera() throws Exception {
        synchronized (lock) {
            // The deadline is fixed once in nanoseconds and remaining is recomputed in
            // milliseconds after each wake, so spurious or unrelated wakeups never stretch the
            // total wait past seven seconds.
            long deadline = System.nanoTime() + 7000L * 1000000L;
            long remaining = 7000;
            // Testing remaining > 0 keeps wait from being called with 0, which would block with no
            // timeout.
            while (cameraInUse && remaining > 0) {
                lock.wait(remaining);
                remaining = (deadline - System.nanoTime()) / 1000000L;
            }
            // The camera is still held once time ran out, so fail instead of sharing it.
            if (cameraInUse) {
                throw new Exception("Camera is already using.");
            }
            cameraInUse = true;
        }
    }

    public static void releaseCamera() {
        synchronized (lock) {
            // Clearing the flag and notifying under the same lock lets every waiting acquireCamera
            // recheck the flag; only one of them can then set it.
            cameraInUse = false;
            lock.notifyAll();
        }
    }

    public static Camera.CameraInfo getCameraInfo(int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        return cameraInfo;
    }

    /**
     * Returns the index of the first camera whose facing matches, scanning ids 0 to
     * getNumberOfCameras minus one; a null facing or no match falls back to id 0.
     */
    public static int getCameraId(CameraFacing cameraFacing) {
        if(cameraFacing == null) return 0;
        final int facing = cameraFacing.value;
        final int cameraCount = Camera.getNumberOfCameras();
        // One CameraInfo is reused and refilled for each id.
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    public static CameraFacing getCameraFacing(int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Any facing other than front, including an unrecognised one, maps to BACK.
        if (cameraInfo.facing == CameraFacing.FRONT.value) {
            return CameraFacing.FRONT;
        } else if (cameraInfo.facing == CameraFacing.BACK.value) {
            return CameraFacing.BACK;
        }
        return CameraFacing.BACK;
    }

    public static int getDisplayOrientation(Context context, int cameraId) {
        int degrees = 0;
        // Converts the Surface rotation constant into degrees; any other value leaves 0.
        switch (getDisplayRotation(context)) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = getCameraInfo(cameraId);
        int orientation;
        // Front camera: add the rotations, then negate to undo the mirror; for example sensor 270
        // with display 90 gives (270+90)%360=0, then (360-0)%360=0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (cameraInfo.orientation + degrees) % 360;
            orientation = (360 - orientation) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back camera: subtract the display rotation, adding 360 before the modulo so the
            // result stays in 0..359; for example sensor 90 with display 0 gives 90.
            orientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        return orientation;
    }

    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getRotation();
    }

    /**
     * Chooses a supported preview size for a display of displayW by displayH, trying candidates
     * closest in aspect ratio first and, within an equal ratio, closest in area.
     */
    public static Camera.Size getOptimalPreviewSize(Camera.Parameters params, int orientation, int displayW, int displayH) {
        // Without a usable display size, keep the size already set in params.
        if (displayW <= 0 || displayH <= 0) {
            return params.getPreviewSize();
        }
        // At 90 or 270 degrees the sensor image is rotated relative to the display, so compare
        // against swapped dimensions; a 1080x1920 portrait display becomes 1920x1080, ratio about
        // 1.78.
        if (orientation == 90 || orientation == 270) {
            int temp = displayW;
            displayW = displayH;
            displayH = temp;
        }
        float displayRatio = (float) displayW / displayH;
        long displayArea = (long) displayW * displayH;
        List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
        // Sorts the list returned by params in place, best aspect ratio first.
        Collections.sort(supportedPreviewSizes, new RatioComparator(displayRatio, displayArea));

        long maxSize = 0;
        Camera.Size largestSize = null;
        for (Camera.Size s : supportedPreviewSizes) {
            // The first size in sorted order that covers the display in both dimensions wins, so a
            // close ratio beats a smaller surplus.
            if (s.width >= displayW && s.height >= displayH) {
                return s;
            }

            // in order to display large surface, handle fallback large preview size
            long tempSize = s.width * s.height;
            // With <= the later of equally large sizes is kept; largestSize stays null only if the
            // supported list is empty.
            if (maxSize <= tempSize) {
                largestSize = s;
                maxSize = tempSize; // choose latest highest resolution whose size is below screen size.
            }
        }
        return largestSize;
    }

    /**
     * Orders sizes by the absolute difference between their width/height ratio and targetRatio,
     * then by the absolute difference between their area and targetArea; smaller differences sort
     * first.
     */
    static class RatioComparator implements Comparator<Camera.Size> {
        private final float targetRatio;
        private final long targetArea;

        public RatioComparator(float displayRatio, long displayArea) {
            targetRatio = displayRatio;
            targetArea = displayArea;
        }

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            float lhsRatioDiff = Math.abs(targetRatio - (float) lhs.width / lhs.height);
            float rhsRatioDiff = Math.abs(targetRatio - (float) rhs.width / rhs.height);
            if (lhsRatioDiff < rhsRatioDiff) {
                return -1;
            } else if (lhsRatioDiff > rhsRatioDiff) {
                return 1;
            } else {
                // Ratios tie exactly, for example 1920x1080 and 1280x720 against a 16:9 target, so
                // the area nearer the display's decides.
                long lhsArea = lhs.width * lhs.height;
                long rhsArea = rhs.width * rhs.height;
                long lhsAreaDiff = Math.abs(targetArea - lhsArea);
                long rhsAreaDiff = Math.abs(targetArea - rhsArea);
                if (lhsAreaDiff < rhsAreaDiff) {
                    return -1;
                } else if (lhsAreaDiff > rhsAreaDiff) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Returns desiredFormat if the camera lists it, otherwise the first listed preview format.
     */
    public static int pickPreviewFormat(Camera.Parameters params, int desiredFormat) {
        List<Integer> supportedPreviewFormats = params.getSupportedPreviewFormats();
        for (int format : supportedPreviewFormats) {
            if (format == desiredFormat) {
                return desiredFormat;
            }
        }
        return supportedPreviewFormats.get(0);
    }

    /**
     * Same selection as getOptimalPreviewSize, applied to the supported picture sizes, falling
     * back to the current picture size when the display size is unusable.
     */
    public static Camera.Size getOptimalPictureSize(Camera.Parameters params, int orientation, int displayW, int displayH) {
        if (displayW <= 0 || displayH <= 0) {
            return params.getPictureSize();
        }
        if (orientation == 90 || orientation == 270) {
            int temp = displayW;
            displayW = displayH;
            displayH = temp;
        }
        float displayRatio = (float) displayW / displayH;
        long displayArea = (long) displayW * displayH;
        List<Camera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
        Collections.sort(supportedPictureSizes, new RatioComparator(displayRatio, displayArea));

        long maxSize = 0;
        Camera.Size largestSize = null;
        for (Camera.Size s : supportedPictureSizes) {
            if (s.width >= displayW && s.height >= displayH) {
                return s;
            }

            long tempSize = s.width * s.height;
            // As in the preview search, the later of equally large sizes wins when nothing covers
            // the display.
            if (maxSize <= tempSize) {
                largestSize = s;
                maxSize = tempSize;
            }
        }
        return largestSize;
    }

    /**
     * Returns desiredFormat if it is listed as a picture format, otherwise the first listed one.
     */
    public static int pickPictureFormat(Camera.Parameters params, int desiredFormat) {
        List<Integer> supportedPictureFormats = params.getSupportedPictureFormats();
        for (int format : supportedPictureFormats) {
            if (format == desiredFormat) {
                return desiredFormat;
            }
        }
        return supportedPictureFormats.get(0);
    }

    /**
     * Picks the supported preview fps range that best matches targetFps; a non-positive target
     * returns the range currently set in params.
     */
    public static int[] getPreviewFpsRange(Camera.Parameters params, int targetFps) {
        if (targetFps <= 0) {
            int[] fpsRange = new int[2];
            params.getPreviewFpsRange(fpsRange);
            return fpsRange;
        }
        List<int[]> supportedPreviewFpsRange = params.getSupportedPreviewFpsRange();
        // Sorting in place puts the best match at index 0.
        Collections.sort(supportedPreviewFpsRange, new PreviewFpsComparator(targetFps));
        return supportedPreviewFpsRange.get(0);
    }

    /**
     * Compares {min, max} fps ranges by how far the max is from the target, then by how far the
     * min is.
     */
    static class PreviewFpsComparator implements Comparator<int[]> {
        private final int targetFps;

        public PreviewFpsComparator(int fps) {
            // Camera fps ranges are expressed in frames per second times 1000, so 30 becomes
            // 30000.
            targetFps = fps * 1000;
        }

        @Override
        public int compare(int[] lhs, int[] rhs) {
            int lhsMaxFps = lhs[1];
            int rhsMaxFps = rhs[1];
            int lhsFpsMaxDiff = Math.abs(targetFps - lhsMaxFps);
            int rhsFpsMaxDiff = Math.abs(targetFps - rhsMaxFps);
            if (lhsFpsMaxDiff < rhsFpsMaxDiff) {
                return -1;
            } else if (lhsFpsMaxDiff > rhsFpsMaxDiff) {
                return 1;
            } else {
                // Tie on max: for target 30, [15000,30000] and [30000,30000] both have a max diff
                // of 0, and the min diffs of 15000 and 0 put [30000,30000] first.
                int lhsMinFps = lhs[0];
                int rhsMinFps = rhs[0];
                int lhsFpsMinDiff = Math.abs(targetFps - lhsMinFps);
                int rhsFpsMinDiff = Math.abs(targetFps - rhsMinFps);
                if (lhsFpsMinDiff < rhsFpsMinDiff) {
                    return -1;
                } else if (lhsFpsMinDiff > rhsFpsMinDiff) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Maps a zoom factor to an index into getZoomRatios, whose entries are factors times 100;
     * returns 0 when zoom is unsupported.
     */
    public static int getZoomIndex(Camera.Parameters params, float desiredRatio) {
        if (!params.isZoomSupported()) {
            return 0;
        }
        // Rounds to hundredths: 1.5 becomes 150.
        int desiredZoom = (int)((desiredRatio * 100) + 0.5f);
        List<Integer> zoomRatios = params.getZoomRatios();
        int index = Collections.binarySearch(zoomRatios, desiredZoom);
        // On a miss binarySearch returns -(insertion point) - 1, so this yields the first ratio
        // above the request; with ratios [100,120,150] and 1.3, index -3 becomes 2.
        if (index < 0) index = -index - 1;
        // A request above the largest ratio clamps to the last index.
        if (index >= zoomRatios.size()) {
            index = zoomRatios.size() - 1;
        }
        return index;
    }

    public static float getZoomRatio(Camera.Parameters params, int index) {
        if (!params.isZoomSupported()) {
            return 1.f;
        }
        List<Integer> zoomRatios = params.getZoomRatios();
        // Clamps index into 0..getMaxZoom before the lookup.
        if (index < 0) {
            index = 0;
        }
        int maxZoom = params.getMaxZoom();
        if (index > maxZoom) {
            index = maxZoom;
        }
        // Ratios are stored in hundredths, so 150 gives 1.5.
        return zoomRatios.get(index) / 100.f;
    }

    /**
     * Returns desiredFocusMode if it is supported, otherwise the current focus mode, or null when
     * the camera lists no focus modes.
     */
    public static String getFocusMode(Camera.Parameters params, String desiredFocusMode) {
        List<String> supportedFocusModes = params.getSupportedFocusModes();
        if (supportedFocusModes == null) {
            return null;
        }
        for (String s : supportedFocusModes) {
            if (s.equals(desiredFocusMode)) {
                return desiredFocusMode;
            }
        }
        return params.getFocusMode();
    }

    public static String getFlashMode(Camera.Parameters params, String desiredFlashMode) {
        List<String> supportedFlashModes = params.getSupportedFlashModes();
        // Null signals no usable flash: no modes are listed, or off is the only mode, matched
        // ignoring case.
        if (supportedFlashModes == null || supportedFlashModes.size() <= 0) {
            return null;
        } else if (supportedFlashModes.size() == 1 && Camera.Parameters.FLASH_MODE_OFF.equalsIgnoreCase(supportedFlashModes.get(0))) {
            return null;
        }
        for (String s : supportedFlashModes) {
            if (s.equals(desiredFlashMode)) {
                return desiredFlashMode;
            }
        }
        // The desired mode is not supported, so keep the current flash mode.
        return params.getFlashMode();
    }

    /**
     * Bytes for one preview frame are width times height times bits per pixel, divided by 8 and
     * rounded up; a 640x480 NV21 frame at 12 bits per pixel needs 460800 bytes.
     */
    public static int getPreviewBufferSize(Camera.Parameters params) {
        Camera.Size size = params.getPreviewSize();
        int format = params.getPreviewFormat();
        int bpp = ImageFormat.getBitsPerPixel(format);
        return (int) Math.ceil(size.width * size.height * bpp / 8.0f);
    }
}
