package com.linecorp.recorder.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.filter.MediaFilter;
import com.linecorp.opengl.math.MathUtil;
import com.linecorp.opengl.transform.ScaleType;
import com.linecorp.recorder.camera.CameraCore;
import com.linecorp.recorder.camera.CameraFacing;
import com.linecorp.recorder.camera.CameraManager;
import com.linecorp.recorder.camera.CameraPreferredConfig;
import com.linecorp.recorder.camera.CameraState;
import com.linecorp.recorder.camera.connectors.CameraEGLRendererSurfaceHolderCallback;
import com.linecorp.recorder.camera.connectors.CameraManagerVideoTrackRendererListener;
import com.linecorp.recorder.camera.connectors.CameraVideoTrackRendererVirtualSurfaceListener;
import com.linecorp.recorder.core.MediaTrackFormat;
import com.linecorp.recorder.core.MediaTrackRecorder;
import com.linecorp.recorder.core.VideoTrackRenderer;
import com.linecorp.recorder.core.VideoTrackRenderer$5;

/**
 * Shows the camera preview with media filters on a SurfaceView and holds the recording settings.
 */
public class VideoRecordingView extends FrameLayout {

  /**
   * A listener interface to know whenever a preview frame arrives from camera.
   */
  public static interface OnPreviewListener {
    public boolean onPreview();
  }

  /**
   * A listener interface to know whenever AutoFocus has moved.<br />
   * Call {@link VideoRecordingView#setOnAutoFocusMoveListener(OnAutoFocusMoveListener)} with your implementation.
   */
  public static interface OnAutoFocusMoveListener {
  }

  /**
   * A listener interface to know whenever faces are detected in a preview frame.<br />
   * Call {@link VideoRecordingView#setOnFaceDetectionListener(OnFaceDetectionListener)} with your implementation.
   */
  public static interface OnFaceDetectionListener {
  }

  /**
   * A listener interface to monitor this view.<br />
   * Register your implementation with {@link VideoRecordingView#setOnVideoRecordingViewListener(OnVideoRecordingViewListener)}.
   */
  public static interface OnVideoRecordingViewListener {
  }

  // params
  private static final ScaleType previewScaleType = ScaleType.CENTER_CROP;

  // temp variables
  private int lastWidth = -1;
  private int lastHeight = -1;

  // resources
  private SurfaceView surfaceView;
  private MediaTrackRecorder mediaTrackRecorder;
  private CameraManager cameraManager;
  private VideoTrackRenderer videoTrackRenderer;
  private CameraManagerVideoTrackRendererListener rendererListener;

  // parameters
  private MediaTrackFormat videoEncodingFormat = MediaTrackFormat.createDefaultVideo();
  private MediaTrackFormat audioEncodingFormat = MediaTrackFormat.createDefaultAudio();
  private int videoEncodingRotation = -1;
  private CameraState cameraState;

  // listener
  private OnVideoRecordingViewListener listener;

  /**
   * Both constructors run initialize, so the recorder, renderer and camera manager exist before
   * any public method is called.
   */
  public VideoRecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize(context);
  }

  public VideoRecordingView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  /**
   * Puts the surface on top of the window unless the app is opaque.
   * 
   * @param opaque 'true' means app is opaque. 'false' means app is translucent.
   */
  public void setOpaque(boolean opaque) {
    // A translucent app gets the surface placed on top of the window. An opaque app keeps the
    // default order.
    if (opaque) {
      surfaceView.setZOrderOnTop(false);
    } else {
      surfaceView.setZOrderOnTop(true);
    }
  }

  public void setOnVideoRecordingViewListener(OnVideoRecordingViewListener listener) {
    this.listener = listener;
  }

  /**
   * Set preview listener. null means no listening.
   */
  public void setOnPreviewListener(OnPreviewListener listener) {
    // A null listener clears the camera-side listener. Otherwise the caller's listener is wrapped
    // in a CameraCore adapter. The face and focus setters follow the same rule.
    if (listener == null) {
      cameraManager.setPreviewListener((CameraCore.OnPreviewListener) null);
    } else {
      cameraManager.setPreviewListener(new InternalPreviewListener(listener));
    }
  }

  /**
   * Set face detection listener. null means no listening.
   */
  public void setOnFaceDetectionListener(OnFaceDetectionListener listener) {
    if (listener == null) {
      cameraManager.setFaceDetectionListener((CameraCore.OnFaceDetectionListener) null);
    } else {
      cameraManager.setFaceDetectionListener(new InternalFaceDetectionListener(listener));
    }
  }

  /**
   * Set auto focus move listener. null means no listening
   */
  public void setOnAutoFocusMoveListener(OnAutoFocusMoveListener listener) {
    if (listener == null) {
      cameraManager.setAutoFocusMoveListener((CameraCore.OnAutoFocusMoveListener) null);
    } else {
      cameraManager.setAutoFocusMoveListener(new InternalAutoFocusMoveListener(listener));
    }
  }

  public void setMediaFilter(MediaFilter mediaFilter) {
    videoTrackRenderer.setMediaFilter(mediaFilter);
  }

  public void setVideoEncodingFormat(MediaTrackFormat mediaTrackFormat) {
    this.videoEncodingFormat = mediaTrackFormat;
  }

  public void setAudioEncodingFormat(MediaTrackFormat mediaTrackFormat) {
    this.audioEncodingFormat = mediaTrackFormat;
  }

  public MediaTrackFormat getVideoEncodingFormat() {
    return videoEncodingFormat;
  }

  public MediaTrackFormat getAudioEncodingFormat() {
    return audioEncodingFormat;
  }

  /**
   * Enables progressive MP4 recording.<br />
   * (default : false)
   */
  public void setEnableProgressiveMp4VideoRecording(boolean enable) {
    // The value is forwarded to the recorder. initialize sets false, which matches the documented
    // default.
    mediaTrackRecorder.setFastStart(enable);
  }

  /**
   * (default : false)
   */
  public void setIgnoreExceptionOfProgressiveMp4VideoRecording(boolean ignore) {
    mediaTrackRecorder.setIgnoreFastStartFailure(ignore);
  }

  /**
   * Set recording rotation manually. (default : -1)
   */
  public void setVideoEncodingRotation(int degrees) {
    videoEncodingRotation = MathUtil.normalizeDegrees(degrees);
  }

  /**
   * Get current recording time. (unit : microseconds)
   */
  public long getCurrentRecordingTimeUs() {
    return mediaTrackRecorder.getRecordedDuration();
  }

  /**
   * Set maximum recording time. (unit : microseconds)
   */
  public void setMaxRecordingTimeUs(long timeUs) {
    // The value is written straight into the recorder's params, in microseconds: 15 s is
    // 15_000_000.
    mediaTrackRecorder.params.maxDurationUs = timeUs;
  }

  public void setEnablePreviewVsync(boolean enable) {
    videoTrackRenderer.setPreviewVsyncEnabled(enable);
  }

  public void setEnableDropFrameToRecordVideo(boolean enable) {
    // These flags go straight to the renderer. initialize turns fpsLimitEnabled on by default.
    videoTrackRenderer.fpsLimitEnabled = enable;
  }

  public void setEnableSingleBufferOnEncodeTrack(boolean enable) {
    videoTrackRenderer.throttleEncodeEnabled = enable;
  }

  // CAMERA AREA

  /**
   * Returns the width of the current camera preview image.
   * 
   * @return 0 means camera state is not available.
   */
  public int getCameraPreviewWidth() {
    // cameraState is null before onOpened and after onClosed. During that time the camera getters
    // below return 0, 1.0f or the preferred config.
    if (cameraState == null) {
      return 0;
    }
    return cameraState.getPreviewWidth();
  }

  /**
   * Returns the height of the current camera preview image.
   * 
   * @return 0 means camera state is not available.
   */
  public int getCameraPreviewHeight() {
    if (cameraState == null) {
      return 0;
    }
    return cameraState.getPreviewHeight();
  }

  /**
   * Returns the renderer's target aspect ratio if it is set, otherwise CameraPreviewWidth / CameraPreviewHeight. It returns 0.0f if the camera state is not available.
   */
  public float getDisplayedPreviewRatio() {
    if (cameraState == null) {
      return 0.0f;
    }
    float targetAspectRatio = rendererListener.targetAspectRatio;
    // A target ratio of 0 or less means none is set. As a fallback, a 1280x720 preview gives
    // 1.777f. A zero preview height makes the float division return an infinite or NaN ratio.
    if (targetAspectRatio > 0.0f) {
      return targetAspectRatio;
    } else {
      return cameraState.getPreviewWidth() / (float) cameraState.getPreviewHeight();
    }
  }

  /**
   * Set preview format of camera.
   */
  public void setPreviewFormat(int format) {
    // This is a read-modify-write. The change reaches the camera only through setPreferredConfig,
    // so that call is required.
    CameraPreferredConfig cameraPreferredConfig = cameraManager.getPreferredConfig();
    cameraPreferredConfig.previewFormat = format;
    cameraManager.setPreferredConfig(cameraPreferredConfig);
  }

  /**
   * Get preview format of camera.
   */
  public int getPreviewFormat() {
    if (this.cameraState != null) {
      return cameraState.previewFormat;
    }
    return 0;
  }

  public int getPictureWidth() {
    if (cameraState != null) {
      return this.cameraState.pictureWidth;
    } else {
      return 0;
    }
  }

  public int getPictureHeight() {
    if (cameraState != null) {
      return this.cameraState.pictureHeight;
    } else {
      return 0;
    }
  }

  public int getPictureJpegQuality() {
    if (cameraState != null) {
      return this.cameraState.pictureJpegQuality;
    } else {
      return 0;
    }
  }

  public void setCameraFacing(CameraFacing cameraFacing) {
    CameraPreferredConfig cameraPreferredConfig = cameraManager.getPreferredConfig();
    cameraPreferredConfig.facing = cameraFacing;
    cameraManager.setPreferredConfig(cameraPreferredConfig);
  }

  public CameraFacing getCameraFacing() {
    if (this.cameraState != null) {
      return cameraState.facing;
    }
    return cameraManager.getPreferredConfig().facing;
  }

  /**
   * @see VideoRecordingView#getFlashMode()
   */
  public void setFlashMode(String flashMode) {
    // The cached state is updated at once, so getFlashMode returns the new mode right away. The
    // manager is told whether or not a camera is open.
    if (this.cameraState != null) {
      this.cameraState.flashMode = flashMode;
    }
    cameraManager.setFlashMode(flashMode);
  }

  /**
   * Returns the flash mode of the current camera state, or the preferred one if the camera state is not available.
   */
  public String getFlashMode() {
    if (this.cameraState != null) {
      return cameraState.flashMode;
    }
    return cameraManager.getPreferredConfig().flashMode;
  }

  /**
   * The ratio stored in the current camera state is kept between 1.0f and the max zoom ratio.
   * 
   * @see VideoRecordingView#getCameraZoomRatio()
   */
  public void setCameraZoomRatio(float zoomRatio) {
    // Only the cached value is clamped to [1.0f, maxZoomRatio]; the manager receives the raw
    // argument. With a max of 4.0f, passing 6.0f caches 4.0f and forwards 6.0f.
    if (cameraState != null) {
      cameraState.zoomRatio = zoomRatio;
      if (cameraState.zoomRatio < 1.0f) {
        cameraState.zoomRatio = 1.0f;
      } else if (cameraState.zoomRatio > cameraState.maxZoomRatio) {
        cameraState.zoomRatio = cameraState.maxZoomRatio;
      }
    }
    cameraManager.setZoomRatio(zoomRatio);
  }

  /**
   * Returns the zoom ratio of the current camera state, or the preferred one if the camera state is not available.
   */
  public float getCameraZoomRatio() {
    if (cameraState != null) {
      return this.cameraState.zoomRatio;
    }
    return this.cameraManager.getPreferredConfig().zoomRatio;
  }

  /**
   * @see VideoRecordingView#getFocusMode()
   */
  public void setFocusMode(String focusMode) {
    if (cameraState != null) {
      this.cameraState.focusMode = focusMode;
    }
    cameraManager.setFocusMode(focusMode);
  }

  /**
   * Returns the focus mode of the current camera state, or the preferred one if the camera state is not available.
   * 
   * @see VideoRecordingView#setFocusMode(String)
   */
  public String getFocusMode() {
    if (cameraState != null) {
      return cameraState.focusMode;
    }
    return cameraManager.getPreferredConfig().focusMode;
  }

  /**
   * This method returns 0 if the camera state is not available.
   */
  public int getMaxNumDetectedFace() {
    if (cameraState != null) {
      return cameraState.maxNumDetectedFace;
    }
    return 0;
  }

  /**
   * This method returns 1.0f if the camera state is not available.
   */
  public float getMaxZoomRatio() {
    if (cameraState != null) {
      return cameraState.maxZoomRatio;
    }
    // 1.0f is also the lower clamp used by setCameraZoomRatio.
    return 1.0f;
  }

  /**
   * If the camera state is not available, then this method returns the fps of the preferred config.
   */
  public int getPreviewFps() {
    if (this.cameraState != null) {
      return this.cameraState.fps;
    }
    return cameraManager.getPreferredConfig().fps;
  }

  public void setCameraPreferredConfig(CameraPreferredConfig preferredConfig) {
    cameraManager.setPreferredConfig(preferredConfig);
  }

  public CameraPreferredConfig getCameraPreferredConfig() {
    return this.cameraManager.getPreferredConfig();
  }

  /**
   * This method returns null while no camera is opened.
   */
  public CameraState getCurrCameraState() {
    return this.cameraState;
  }

  // PRIVATE AREA
  private void initialize(Context context) {
    // The recorder, renderer and camera manager must be built before the surface callback and
    // renderer listener that take them.
    mediaTrackRecorder = new MediaTrackRecorder();

    videoTrackRenderer = new VideoTrackRenderer(new InternalRendererListener());
    cameraManager = new CameraManager(context);

    surfaceView = new SurfaceView(context);
    addView(surfaceView);

    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    surfaceHolder.setFormat(PixelFormat.RGBA_8888);
    surfaceHolder.addCallback(new CameraEGLRendererSurfaceHolderCallback(context, cameraManager, videoTrackRenderer));

    // These set the false defaults that the setter docs state.
    mediaTrackRecorder.setFastStart(false);
    mediaTrackRecorder.setIgnoreFastStartFailure(false);

    videoTrackRenderer.errorListener = new InternalRendererErrorListener();
    videoTrackRenderer.setVirtualSurfaceListener(new CameraVideoTrackRendererVirtualSurfaceListener(context, cameraManager));
    videoTrackRenderer.setPreviewScaleType(previewScaleType);
    // The renderer starts with vsync-paced preview and frame-rate limiting on. The public setters
    // can change both later.
    videoTrackRenderer.setPreviewVsyncEnabled(true);
    videoTrackRenderer.fpsLimitEnabled = true;

    rendererListener = new CameraManagerVideoTrackRendererListener(context, videoTrackRenderer, new InternalCameraManagerListener());
    // rendererListener receives the camera callbacks. It holds InternalCameraManagerListener, the
    // only code that reassigns cameraState.
    cameraManager.setCameraManagerListener(rendererListener);
  }

  private class InternalRendererListener implements EGLRenderer.OnInitializeListener {
    @Override
    public void onRendererCreated() {
    }

    @Override
    public void onRendererStarted() {
    }

    @Override
    public void onRendererReleased() {
    }

    @Override
    public void onError(final Throwable tr) {
      if (listener != null) {
      }
    }
  }

  private class InternalRendererErrorListener implements VideoTrackRenderer.OnErrorListener {

    @Override
    public void onError(final Throwable tr) {
      if (listener != null) {
      }
    }
  }

  private class InternalCameraManagerListener implements CameraManager.OnCameraManagerListener {
    @Override
    public void onOpened(CameraState state) {
      cameraState = state;
    }

    @Override
    public void onConfigured(CameraState state) {
      cameraState = state;
      // With no view listener there is no one to notify, so the one-shot renderer event is not
      // queued.
      if (listener == null) {
        return;
      }
      // Posts to the UI thread once the virtual surface has been updated
      VideoTrackRenderer.OnOneShotVirtualSurfaceUpdateListener oneShotListener = new VideoTrackRenderer.OnOneShotVirtualSurfaceUpdateListener() {
        @Override
        public final void onVirtualSurfaceUpdated() {
          VideoRecordingView.this.post(new Runnable() {
            @Override
            public void run() {
              // listener is read again here because it can be cleared between queuing and running.
              if (listener != null) {
              }
            }
          });
        }
      };
      videoTrackRenderer.queueEvent(new VideoTrackRenderer$5(videoTrackRenderer, oneShotListener));
    }

    @Override
    public void onPreviewStopped(CameraState state) {
      cameraState = state;
      if (listener != null) {
      }
    }

    @Override
    public void onPreviewStarted(CameraState state) {
      cameraState = state;
      if (listener != null) {
      }
    }

    @Override
    public void onClosed(CameraState state) {
      // The getters return their fallbacks until the next onOpened.
      cameraState = null;
    }

    @Override
    public void onError(Exception e) {
      if (listener != null) {
      }
    }
  }

  class InternalPreviewListener implements CameraCore.OnPreviewListener {
    private final OnPreviewListener listener;

    public InternalPreviewListener(OnPreviewListener listener) {
      this.listener = listener;
    }

    @Override
    public boolean shouldDropFrame() {
      // The caller's onPreview result is returned unchanged as the drop decision for this frame.
      return listener.onPreview();
    }
  }

  class InternalAutoFocusMoveListener implements CameraCore.OnAutoFocusMoveListener {
    private final OnAutoFocusMoveListener listener;

    public InternalAutoFocusMoveListener(OnAutoFocusMoveListener listener) {
      this.listener = listener;
    }
  }

  class InternalFaceDetectionListener implements CameraCore.OnFaceDetectionListener {
    private final OnFaceDetectionListener listener;

    public InternalFaceDetectionListener(OnFaceDetectionListener listener) {
      this.listener = listener;
    }

    @Override
    public final void onFacesDetected() {
    }
  }
}
