/*
 * Wraps an android.hardware.Camera, with every change made under one ReentrantLock. changeConfig2
 * opens or reopens the camera for the configured facing, applies the preferred parameters, and
 * reads back what the driver accepted into a CameraState. startPreview then attaches a
 * SurfaceHolder or SurfaceTexture and binds the preview, face-detection and auto-focus-move
 * callbacks. stopPreview unbinds them. Each listener has a requested field, set by its setter, and
 * a bound field, the one the camera currently has, so a listener set before a preview surface
 * exists is bound later by startPreview.
 */
package com.linecorp.recorder.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.concurrent.locks.ReentrantLock;

public class CameraCore {

	public static interface OnPreviewListener {

		boolean shouldDropFrame();
	}

	public static interface OnFaceDetectionListener {

		void onFacesDetected();
	}

	public static interface OnAutoFocusMoveListener {}

	public static interface OnAutoFocusListener {}

	private Context context;
	/**
	 * Guards the camera, config, state, surfaces and listeners. It is reentrant, so methods that
	 * hold it can call getters such as hasPreviewSurface, which lock it again.
	 */
	ReentrantLock lock;
	Camera camera;
	int cameraId;

	/**
	 * The requested preferences. state holds what the camera reported after the last changeConfig2
	 * and stays null before the first call.
	 */
	CameraPreferredConfig config;
	CameraState state;
	private SurfaceHolder surfaceHolder;
	private SurfaceTexture surfaceTexture;

	/**
	 * The display rotation recorded by the last changeConfig2; isConfigChanged compares it with
	 * the current one.
	 */
	private int displayRotation;

	OnPreviewListener previewListener;
	/**
	 * The listener actually installed on the camera. previewListener is only the requested one
	 * until a preview surface exists.
	 */
	private OnPreviewListener boundPreviewListener;

	OnFaceDetectionListener faceDetectionListener;
	private OnFaceDetectionListener boundFaceDetectionListener;

	OnAutoFocusMoveListener autoFocusMoveListener;
	private OnAutoFocusMoveListener boundAutoFocusMoveListener;
	InternalAutoFocusCallback autoFocusCallback;

	public final CameraState getState() {
		lock.lock();

		try {
			return state;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Callers get the result of config.copy(), not the held field.
	 */
	public final CameraPreferredConfig getConfig() {
		lock.lock();

		try {
			return config.copy();
		} finally {
			lock.unlock();
		}
	}

	public final SurfaceHolder getSurfaceHolder() {
		lock.lock();

		try {
			return surfaceHolder;
		} finally {
			lock.unlock();
		}
	}

	public final SurfaceTexture getSurfaceTexture() {
		lock.lock();

		try {
			return surfaceTexture;
		} finally {
			lock.unlock();
		}
	}

	public final boolean isCameraOpen() {
		lock.lock();

		try {
			return camera != null;
		} finally {
			lock.unlock();
		}
	}

	public final boolean hasPreviewSurface() {
		lock.lock();

		try {
			return surfaceHolder != null || surfaceTexture != null;
		} finally {
			lock.unlock();
		}
	}

	private boolean hasPreviewListener() {
		lock.lock();

		try {
			return boundPreviewListener != null;
		} finally {
			lock.unlock();
		}
	}

	private boolean hasFaceDetectionListener() {
		lock.lock();

		try {
			return boundFaceDetectionListener != null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * True when the preferences need a reconfigure, when any face-detection or preview listener is
	 * bound, or when the display has rotated since the last changeConfig2. A bound listener alone
	 * is enough to return true.
	 */
	public final boolean isConfigChanged(CameraPreferredConfig config) {
		return CameraPreferredConfig.needsReconfigure(getConfig(), config)
				|| hasFaceDetectionListener()
				|| hasPreviewListener()
				|| displayRotation != getDisplayRotation();
	}

	/**
	 * Before any changeConfig2 (state null), this runs a full changeConfig2 with the updated
	 * config. Otherwise only the live camera's focus mode and state.focusMode change. If no
	 * supported mode comes back, the camera and state stay as they were while config keeps the
	 * requested mode.
	 */
	public final void setFocusMode(String focusMode) {
		lock.lock();

		String previousFocusMode = config.focusMode;
		try {
			config.setFocusMode(focusMode);
			if (state == null) {
				changeConfig2(config.copy(), false);
			} else {
				Camera.Parameters params = camera.getParameters();
				focusMode = CameraUtils.getFocusMode(params, config.focusMode);
				if (!TextUtils.isEmpty(focusMode)) {
					params.setFocusMode(focusMode);
					camera.setParameters(params);
					state.focusMode = focusMode;
				}
			}
		} catch (Exception e) {
			// The failed mode is not kept, so config agrees with the camera and its state.
			config.setFocusMode(previousFocusMode);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reuses the open camera unless the facing maps to a different camera id or forceReopen is
	 * set. The requested parameters are applied in one final setParameters and then read back, so
	 * state reflects what the driver accepted.
	 */
	public final void changeConfig2(
			CameraPreferredConfig config, boolean forceReopen) throws Exception {
		lock.lock();
		try {
			this.config = config.copy();

			int cameraId = CameraUtils.getCameraId(this.config.facing);
			if (this.cameraId != cameraId || forceReopen) {
				this.camera.release();
				this.cameraId = cameraId;
				this.camera = Camera.open(this.cameraId);
			}

			// Records the rotation that isConfigChanged later compares against.
			this.displayRotation = getDisplayRotation();

			Camera.Parameters params = this.camera.getParameters();
			android.hardware.Camera.CameraInfo cameraInfo = CameraUtils.getCameraInfo(cameraId);

			// This local value is the camera's display orientation, not the field of the same
			// name, and it drives the preview and picture size choices below.
			int displayRotation = CameraUtils.getDisplayOrientation(context, this.cameraId);
			this.camera.setDisplayOrientation(displayRotation);

			int previewFormat = CameraUtils.pickPreviewFormat(params, this.config.previewFormat);
			params.setPreviewFormat(previewFormat);

			Camera.Size previewSize = CameraUtils.getOptimalPreviewSize(params,
					displayRotation,
					this.config.previewWidth,
					this.config.previewHeight);
			params.setPreviewSize(previewSize.width, previewSize.height);

			int PictureFormat = CameraUtils.pickPictureFormat(params, this.config.pictureFormat);
			params.setPictureFormat(PictureFormat);

			Camera.Size pictureSize = CameraUtils.getOptimalPictureSize(params,
					displayRotation,
					this.config.pictureWidth,
					this.config.pictureHeight);
			params.setPictureSize(pictureSize.width, pictureSize.height);

			params.setJpegQuality(this.config.pictureJpegQuality);

			int[] fpsRange = CameraUtils.getPreviewFpsRange(params, this.config.fps);
			params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

			if (params.isZoomSupported()) {
				int zoomIndex = CameraUtils.getZoomIndex(params, this.config.zoomRatio);
				params.setZoom(zoomIndex);
			}

			String focusMode = CameraUtils.getFocusMode(params, this.config.focusMode);
			if (!TextUtils.isEmpty(focusMode)) {
				params.setFocusMode(focusMode);
			}

			// When the torch is on, flash is turned off and committed, then a 100 ms pause follows
			// before the configured flash mode is set in the final setParameters.
			if (Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				this.camera.setParameters(params);
				Thread.sleep(100);
			}

			String flashMode = CameraUtils.getFlashMode(params, this.config.flashMode);
			if (!TextUtils.isEmpty(flashMode)) {
				params.setFlashMode(flashMode);
			}

			this.camera.setParameters(params);

			// Sizes, formats, JPEG quality and zoom in state come from these re-read parameters.
			// The fps range, focus mode and flash mode are the requested values as chosen above.
			params = this.camera.getParameters();
			previewSize = params.getPreviewSize();
			pictureSize = params.getPictureSize();

			CameraFacing cameraFacing = CameraUtils.getCameraFacing(cameraId);

			this.state = new CameraState(this.cameraId,
					cameraInfo.orientation,
					previewSize.width,
					previewSize.height,
					params.getPreviewFormat(),
					displayRotation,
					pictureSize.width,
					pictureSize.height,
					params.getPictureFormat(),
					params.getJpegQuality(),
					cameraFacing,
					fpsRange[0],
					fpsRange[1],
					params.isZoomSupported(),
					params.getZoom(),
					CameraUtils.getZoomRatio(params, params.getZoom()),
					params.getMaxZoom(),
					CameraUtils.getZoomRatio(params, params.getMaxZoom()),
					focusMode,
					flashMode,
					params.getMaxNumDetectedFaces(),
					params.getMaxNumFocusAreas(),
					params.getMaxNumMeteringAreas());
		} catch (Exception e) {
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Requires an open camera. Without a preview surface the listener is only stored, and
	 * startPreview binds it later.
	 */
	public final void setPreviewListener(OnPreviewListener previewListener) {
		lock.lock();

		try {
			if (camera == null) {
				throw new IllegalStateException(
						"Camera is null. Maybe, camera is not started.");
			}
			this.previewListener = previewListener;
			if (hasPreviewSurface()) {
				updatePreviewCallback(this.previewListener);
			}
			// Returns early unless a listener is bound and a surface exists; otherwise each call
			// queues two more buffers.
			prepareCallbackBuffers();
		} finally {
			lock.unlock();
		}
	}

	public final void setFaceDetectionListener(OnFaceDetectionListener faceDetectionListener) {
		lock.lock();

		try {
			if (camera == null) {
				throw new IllegalStateException(
						"Camera is null. Maybe, camera is not started.");
			}
			this.faceDetectionListener = faceDetectionListener;
			if (hasPreviewSurface()) {
				updateFaceDetection(this.faceDetectionListener);
			}
		} finally {
			lock.unlock();
		}
	}

	public final void setAutoFocusMoveListener(OnAutoFocusMoveListener autoFocusMoveListener) {
		lock.lock();

		try {
			if (camera == null) {
				throw new IllegalStateException(
						"Camera is null. Maybe, camera is not started.");
			}
			this.autoFocusMoveListener = autoFocusMoveListener;
			if (hasPreviewSurface()) {
				updateAutoFocusMoveCallback(this.autoFocusMoveListener);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Requires state from changeConfig2. The preview callback is set before startPreview so frames
	 * reach it from the start. The surface is stored before the face-detection and buffer steps,
	 * which return early while hasPreviewSurface is false.
	 */
	public final void startPreview(SurfaceHolder surfaceHolder) throws Exception {
		lock.lock();

		try {
			if (this.state == null) {
				throw new Exception("CameraState is null. Maybe, there were problems in changeConfig().");
			}
			this.camera.setPreviewDisplay(surfaceHolder);
			updatePreviewCallback(previewListener);
			this.camera.startPreview();
			this.surfaceHolder = surfaceHolder;
			updateFaceDetection(faceDetectionListener);
			prepareCallbackBuffers();
			updateAutoFocusMoveCallback(autoFocusMoveListener);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same sequence as the SurfaceHolder variant, with a SurfaceTexture as the preview target.
	 */
	public final void startPreview(SurfaceTexture surfaceTexture) throws Exception {
		lock.lock();

		try {
			if (this.state == null) {
				throw new Exception("CameraState is null. Maybe, there were problems in changeConfig().");
			}
			this.camera.setPreviewTexture(surfaceTexture);
			updatePreviewCallback(previewListener);
			this.camera.startPreview();
			this.surfaceTexture = surfaceTexture;
			updateFaceDetection(faceDetectionListener);
			prepareCallbackBuffers();
			updateAutoFocusMoveCallback(autoFocusMoveListener);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Talks to the camera only when a surface and a camera exist, and returns true only then. The
	 * auto-focus callback and both surface fields are cleared in every case.
	 */
	public final boolean stopPreview() {
		lock.lock();
		boolean stopped = false;

		try {
			if ((this.surfaceHolder != null || this.surfaceTexture != null) && this.camera != null) {
				if (this.camera != null) {
					this.camera.setAutoFocusMoveCallback(null);
				}
				boundAutoFocusMoveListener = null;

				if (this.camera != null) {
					this.camera.setPreviewCallbackWithBuffer(null);
				}
				boundPreviewListener = null;
				// Face detection is stopped only if a listener was bound, since it is started only
				// when one is bound.
				if (boundFaceDetectionListener != null
						&& isCameraOpen()
						&& hasPreviewSurface()) {
					this.camera.setFaceDetectionListener(null);
					this.camera.stopFaceDetection();
				}
				boundFaceDetectionListener = null;
				this.camera.stopPreview();
				stopped = true;
			}
			if (this.autoFocusCallback != null) {
				this.autoFocusCallback.clearAutoFocusCallback();
				this.autoFocusCallback = null;
			}

			this.surfaceHolder = null;
			this.surfaceTexture = null;
		} finally {
			lock.unlock();
		}

		return stopped;
	}

	/**
	 * Comparison is by identity, so passing the listener that is already bound does nothing. Null
	 * removes the callback. The wrapper captures the state current at binding time.
	 */
	private void updatePreviewCallback(OnPreviewListener previewListener) {
		if (camera == null) {
			return;
		}

		if (boundPreviewListener == previewListener) {
			return;
		}

		boundPreviewListener = previewListener;
		if (boundPreviewListener == null) {
			camera.setPreviewCallbackWithBuffer(null);
			return;
		}

		camera.setPreviewCallbackWithBuffer(new InternalPreviewCallback(
				state, boundPreviewListener));
	}

	/**
	 * Two buffers, each sized for the current preview parameters. InternalPreviewCallback hands
	 * one back after every frame, so the number queued stays the same.
	 */
	private void prepareCallbackBuffers() {
		if (boundPreviewListener == null || !hasPreviewSurface()) {
			return;
		}

		int bufferSize = CameraUtils.getPreviewBufferSize(camera.getParameters());
		byte[] buffer1 = new byte[bufferSize];
		byte[] buffer2 = new byte[bufferSize];

		camera.addCallbackBuffer(buffer1);
		camera.addCallbackBuffer(buffer2);
	}

	/**
	 * Any running detection is stopped first. When the camera reports no detectable faces, the
	 * method returns with detection stopped and the bound listener unchanged.
	 */
	private void updateFaceDetection(OnFaceDetectionListener faceDetectionListener) {
		if (!isCameraOpen()) {
			return;
		}

		if (!hasPreviewSurface()) {
			return;
		}

		if (boundFaceDetectionListener != null) {
			camera.stopFaceDetection();
		}

		if (state.maxNumDetectedFaces <= 0) {
			// unsupported.
			return;
		}

		boundFaceDetectionListener = faceDetectionListener;
		if (boundFaceDetectionListener == null) {
			camera.setFaceDetectionListener(null);
			return;
		}

		camera.setFaceDetectionListener(new InternalFaceDetectionListener(
				state, boundFaceDetectionListener));
		camera.startFaceDetection();
	}

    /**
     * Same identity check and null handling as the preview callback, for auto-focus movement.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateAutoFocusMoveCallback(OnAutoFocusMoveListener autoFocusMoveListener) {
		if (camera == null) {
			return;
		}

		if (boundAutoFocusMoveListener == autoFocusMoveListener) {
			return;
		}

		boundAutoFocusMoveListener = autoFocusMoveListener;
		if (boundAutoFocusMoveListener == null) {
			camera.setAutoFocusMoveCallback(null);
			return;
		}

		camera.setAutoFocusMoveCallback(new InternalAutoFocusMoveCallback(
				state, boundAutoFocusMoveListener));
	}

	/**
	 * Display.getRotation returns one of the Surface.ROTATION_0..ROTATION_270 constants, not
	 * degrees.
	 */
	private int getDisplayRotation() {
		Display display = ((WindowManager)this.context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getRotation();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static class InternalAutoFocusMoveCallback implements Camera.AutoFocusMoveCallback {

		private final CameraState cameraState;
		private final OnAutoFocusMoveListener listener;

		public InternalAutoFocusMoveCallback(
				CameraState cameraState, OnAutoFocusMoveListener listener) {
			this.cameraState = cameraState;
			this.listener = listener;
		}

		@Override
		public void onAutoFocusMoving(boolean start, Camera camera) {
			if (listener == null) {
				return;
			}
		}
	}

	/**
	 * core.autoFocusCallback is the active-callback slot; once it is null, onAutoFocus ignores
	 * results. Each handled result clears the slot, so only one result is processed.
	 */
	class InternalAutoFocusCallback implements Camera.AutoFocusCallback {

	    CameraCore core;
		private OnAutoFocusListener listener;

		public final void clearAutoFocusCallback() {
			if (core.autoFocusCallback == null) {
				return;
			}
			core.autoFocusCallback = null;
		}

		@Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (core.autoFocusCallback == null) {
                return;
            }
            if (listener != null) {
                if (!success) {
                    new Exception("Focus failed from camera.");
                }
            }
            core.autoFocusCallback = null;
        }
	}

	static class InternalFaceDetectionListener implements Camera.FaceDetectionListener {

		private final CameraState cameraState;
		private final OnFaceDetectionListener listener;

		public InternalFaceDetectionListener(
				CameraState cameraState, OnFaceDetectionListener listener) {
			this.cameraState = cameraState;
			this.listener = listener;
		}

		/**
		 * Forwards only the event; the detected faces and the camera state are not passed on.
		 */
		@Override
		public void onFaceDetection(Camera.Face[] faces, Camera camera) {
			listener.onFacesDetected();
		}
	}

	static class InternalPreviewCallback implements Camera.PreviewCallback {

		private final CameraState cameraState;
		private final OnPreviewListener listener;

		public InternalPreviewCallback(
				CameraState cameraState, OnPreviewListener listener) {
			this.cameraState = cameraState;
			this.listener = listener;
		}

		/**
		 * Every frame returns one buffer to the camera: the same data buffer, or a new one of
		 * preview size when the listener asks to drop the frame.
		 */
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (listener.shouldDropFrame()) {
				byte[] darkFrame = new byte[CameraUtils.getPreviewBufferSize(camera.getParameters())];
				camera.addCallbackBuffer(darkFrame);
			} else {
				camera.addCallbackBuffer(data);
			}
		}
	}
}
