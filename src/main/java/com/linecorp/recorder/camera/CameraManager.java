/*
 * Drives an android.hardware.Camera on its own background HandlerThread and reports lifecycle
 * events back on the looper of the thread that built the manager, or the main looper if that
 * thread has none. Public setters run under the manager's monitor. They record the wanted value in
 * preferredConfig or a listener field, and when a session exists in currentCamera they also queue
 * a message or Runnable for CameraEventHandler. That handler works on the session's CameraCore,
 * holding core.lock while it changes parameters, and hands OutgoingEventMessage snapshots to
 * OutgoingEventHandler, which calls OnCameraManagerListener. Failures go through reportError,
 * which queues a RELEASE carrying the exception and clears currentCamera, so later setters only
 * record values.
 */
package com.linecorp.recorder.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;

public class CameraManager {
    /**
     * The preview target last supplied; sendPreviewSurface uses the texture when both are set.
     */
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;

    private OnCameraManagerListener listener;

    private CameraCore.OnPreviewListener previewListener;
    private CameraCore.OnFaceDetectionListener faceDetectionListener;
    private CameraCore.OnAutoFocusMoveListener autoFocusMoveListener;

    /**
     * One reusable instance, so the same Runnable object can be posted or removed by reference.
     */
    private final CancelAndResetFocusRunnable focusRunnable = new CancelAndResetFocusRunnable();

    /**
     * Clears custom focus areas, puts back the configured focus mode and cancels autofocus. The
     * first surface check is done without the lock to return early cheaply. It is repeated under
     * core.lock because the preview can stop between the two checks. Exceptions are swallowed so a
     * camera error here never escapes the Runnable.
     */
    private class CancelAndResetFocusRunnable implements Runnable {
        @Override
        public void run() {
            if (currentCamera == null || !currentCamera.core.hasPreviewSurface()) {
                return;
            }

            final CameraCore core = currentCamera.core;

            core.lock.lock();
            try {
                if (!core.hasPreviewSurface()) {
                    return;
                }

                // A pending autofocus callback is cancelled and dropped before the areas are
                // reset.
                if (core.autoFocusCallback != null) {
                    core.autoFocusCallback.cancel();
                    core.autoFocusCallback = null;
                }

                Camera.Parameters parameters = core.camera.getParameters();

                // Passing null focus areas lets the camera choose its own focus areas again.
                parameters.setFocusAreas(null);
                core.camera.setParameters(parameters);

                core.setFocusMode(core.config.focusMode);
                core.camera.cancelAutoFocus();

            } catch(Exception ignored) {
            } finally {
                core.lock.unlock();
            }
        }
    }

    /**
     * One camera session: the core plus the listeners captured for it. Each queued message carries
     * this object, so the handler works on the session the message was sent for even after the
     * manager's currentCamera has been cleared.
     */
    static class CurrentCamera {
        private CameraCore core;

        private CameraCore.OnPreviewListener previewListener;
        private CameraCore.OnFaceDetectionListener faceDetectionListener;
        private CameraCore.OnAutoFocusMoveListener autoFocusMoveListener;

        private OnCameraManagerListener listener;
    }

    private CurrentCamera currentCamera;

    /**
     * Runs on the callback looper chosen in the constructor, so listener methods are never called
     * on the camera thread.
     */
    static class OutgoingEventHandler extends Handler {

        public OutgoingEventHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each post method snapshots core.getState() when the message is sent, not when it is
         * handled.
         */
        public final void postConfigured(CameraCore core, OnCameraManagerListener listener) {
            Message message = obtainMessage(EventType.CONFIGURED,
                    new OutgoingEventMessage(core.getState(), listener, null));
            sendMessage(message);
        }

        public final void postPreviewStarted(CameraCore core, OnCameraManagerListener listener) {
            Message message = obtainMessage(EventType.PREVIEW_STARTED,
                    new OutgoingEventMessage(core.getState(), listener, null));
            sendMessage(message);
        }

        public final void postPreviewStopped(CameraCore core, OnCameraManagerListener listener) {
            Message message = obtainMessage(EventType.PREVIEW_STOPPED,
                    new OutgoingEventMessage(core.getState(), listener, null));
            sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every sender shown here puts an OutgoingEventMessage in obj.
            OutgoingEventMessage message = (OutgoingEventMessage) msg.obj;
            OnCameraManagerListener listener = message.listener;

            // A session without a listener simply drops its events.
            if (listener == null) {
                return;
            }

            switch (msg.what) {
                case EventType.OPENED:
                    listener.onOpened(message.state);
                    break;

                case EventType.CONFIGURED:
                    listener.onConfigured(message.state);
                    break;

                case EventType.PREVIEW_STOPPED:
                    listener.onPreviewStopped(message.state);
                    break;

                case EventType.PREVIEW_STARTED:
                    listener.onPreviewStarted(message.state);
                    break;

                case EventType.CLOSED:
                    listener.onClosed(message.state);
                    break;

                case EventType.FAIL:
                    listener.onError(message.error);
                    break;
            }
        }
    }

    /**
     * The state is copied, so later changes made on the camera thread do not alter what the
     * listener receives.
     */
    static class OutgoingEventMessage {
        private CameraState state;
        private OnCameraManagerListener listener;
        private Exception error;

        public OutgoingEventMessage(CameraState state, OnCameraManagerListener listener, Exception error) {
            this.state = (state == null) ? null : state.copy();
            this.listener = listener;
            this.error = error;
        }
    }

    private final OutgoingEventHandler outgoingEventHandler;

    private CameraEventHandler cameraEventHandler;

    private CameraPreferredConfig preferredConfig;

    private final Context context;

    static class CameraEventHandler extends Handler {
        private final CameraManager manager;
        private final OutgoingEventHandler outgoingHandler;

        public CameraEventHandler(CameraManager manager, Looper looper, OutgoingEventHandler outgoingEventHandler) {
            super(looper);

            this.manager = manager;
            this.outgoingHandler = outgoingEventHandler;
        }

        @Override
        public void handleMessage(Message msg) {
            // obj may be null, for example for QUIT. Every case except QUIT and default
            // dereferences core, so those cases need a message.
            CameraEventMessage message = (CameraEventMessage) msg.obj;

            CameraCore core = null;
            OnCameraManagerListener listener = null;

            if (message != null) {
                core = message.camera.core;
                listener = message.camera.listener;
            }

            switch (msg.what) {
                case CameraEventType.OPEN_AND_CONFIGURE: {
                    try {
                        // Pairs with CameraUtils.releaseCamera in RELEASE.
                        CameraUtils.acquireCamera();

                        core.lock.lock();
                        try {
                            // The camera id comes from the configured facing; the config is then
                            // applied with the reconfigure flag false, while the lock is held.
                            core.cameraId = CameraUtils.getCameraId(core.config.facing);
                            core.camera = Camera.open(core.cameraId);

                            core.changeConfig2(core.config, false);
                        } finally {
                            core.lock.unlock();
                        }

                        // Listeners are attached after the lock is released, using those captured
                        // in the session.
                        core.setPreviewListener(message.camera.previewListener);
                        core.setFaceDetectionListener(message.camera.faceDetectionListener);
                        core.setAutoFocusMoveListener(message.camera.autoFocusMoveListener);

                        // OPENED is sent first, then PREVIEW_STARTED, so the listener sees them in
                        // that order.
                        outgoingHandler.sendMessage(
                                outgoingHandler.obtainMessage(EventType.OPENED,
                                        new OutgoingEventMessage(core.getState(), listener, null)));

                        outgoingHandler.postPreviewStarted(core, listener);
                    } catch (Exception e) {
                        manager.reportError(e);
                    }
                    break;
                }

                case CameraEventType.START_PREVIEW_WITH_SURFACE: {
                    try {
                        // When a surface is already attached, the old preview is stopped first.
                        // The config is re-applied only if isConfigChanged reports a difference
                        // from the core's current config.
                        if (core.hasPreviewSurface()) {
                            CameraPreferredConfig configBeforePreview = core.getConfig();
                            boolean needsConfigure = core.isConfigChanged(configBeforePreview);
                            if (core.stopPreview()) {
                                outgoingHandler.postPreviewStopped(core, listener);
                            }

                            if (needsConfigure) {
                                core.changeConfig2(configBeforePreview, needsConfigure);
                                outgoingHandler.postPreviewStarted(core, listener);
                            }
                        }

                        // A message carries either a holder or a texture. If it carries neither,
                        // the exception goes to reportError, which tears the session down.
                        if (message.holder != null) {
                            core.startPreview(message.holder);

                            outgoingHandler.postConfigured(core, listener);
                        } else if (message.texture != null) {
                            core.startPreview(message.texture);

                            outgoingHandler.postConfigured(core, listener);
                        } else {
                            throw new Exception("There is no available surface.");
                        }
                    } catch (Exception e) {
                        manager.reportError(e);
                    }
                    break;
                }

                // PREVIEW_STOPPED is only posted when stopPreview reports that a preview was
                // actually running.
                case CameraEventType.STOP_PREVIEW:
                    if (core.stopPreview()) {
                        outgoingHandler.postPreviewStopped(core, listener);
                    }
                    break;

                // When the new config needs a reconfigure, the current surfaces are saved, the
                // preview is stopped, the config is applied and the preview restarts on the same
                // surface. When it does not, holder and texture stay null, so the config is
                // applied without a restart, yet PREVIEW_STARTED is still posted.
                case CameraEventType.CONFIGURE: {
                    CameraPreferredConfig config = message.config;
                    boolean needsConfigure = core.isConfigChanged(config);

                    SurfaceTexture texture = null;
                    SurfaceHolder holder = null;

                    if (needsConfigure) {
                        texture = core.getSurfaceTexture();
                        holder = core.getSurfaceHolder();

                        if (core.stopPreview()) {
                            outgoingHandler.postPreviewStopped(core, listener);
                        }
                    }

                    try {
                        core.changeConfig2(config, needsConfigure);

                        outgoingHandler.postPreviewStarted(core, listener);

                        if (holder != null) {
                            core.startPreview(holder);
                            outgoingHandler.postConfigured(core, listener);
                        } else if (texture != null) {
                            core.startPreview(texture);
                            outgoingHandler.postConfigured(core, listener);
                        }
                    } catch (Exception e) {
                        manager.reportError(e);
                    }
                    break;
                }

                // Teardown order: stop the preview, release the camera and drop its listeners
                // under the lock, cancel autofocus, free the slot taken by acquireCamera, then
                // tell the listener.
                case CameraEventType.RELEASE: {
                    boolean previewStopped = core.stopPreview();
                    if (previewStopped) {
                        outgoingHandler.postPreviewStopped(core, listener);
                    }

                    core.lock.lock();
                    try {
                        if (core.camera != null) {
                            core.camera.release();
                            core.camera = null;
                            core.previewListener = null;
                            core.faceDetectionListener = null;
                            core.autoFocusMoveListener = null;
                        }

                        if (core.autoFocusCallback != null) {
                            core.autoFocusCallback.cancel();
                            core.autoFocusCallback = null;
                        }
                    } finally {
                        core.lock.unlock();
                    }

                    CameraUtils.releaseCamera();

                    // A RELEASE queued by reportError carries the exception and ends in FAIL. Any
                    // other RELEASE ends in CLOSED.
                    if (message.exception != null) {
                        Exception exception = message.exception;
                        if (exception == null) {
                            throw new IllegalStateException("Could not dispatch Fail. Because exception is null.");
                        }
                        outgoingHandler.sendMessage(
                                outgoingHandler.obtainMessage(EventType.FAIL,
                                        new OutgoingEventMessage(core.getState(), listener, exception)));
                    } else {
                        outgoingHandler.sendMessage(
                                outgoingHandler.obtainMessage(EventType.CLOSED,
                                        new OutgoingEventMessage(core.getState(), listener, null)));
                    }
                    break;
                }

                // Runs only with a preview surface and a non-null ratio. Without a state, the
                // whole config is re-applied from a copy; the return still runs finally, so the
                // lock is released. Otherwise the ratio is turned into a zoom index, which is
                // stored in state.zoom. When zoom is unsupported, the ratio is kept only in
                // config.
                case CameraEventType.ZOOM:
                    if (core.hasPreviewSurface() && message.zoom != null) {
                        float zoomRatio = message.zoom;
                        core.lock.lock();
                        try {
                            core.config.zoomRatio = zoomRatio;
                            if (core.state == null) {
                                core.changeConfig2(core.config.copy(), false);
                                return;
                            }

                            Camera.Parameters parameters = core.camera.getParameters();
                            if (parameters.isZoomSupported()) {
                                int zoomIndex = CameraUtils.getZoomIndex(parameters, core.config.zoomRatio);
                                parameters.setZoom(zoomIndex);
                                core.camera.setParameters(parameters);
                                core.state.zoom = zoomIndex;
                            }
                        } catch (Exception ignored) {
                        } finally {
                            core.lock.unlock();
                        }
                    }
                    break;

                // Looper.quit discards any messages still queued, so nothing sent after this point
                // is handled.
                case CameraEventType.QUIT:
                    getLooper().quit();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Each command type fills only the fields it reads; the rest stay null.
     */
    static class CameraEventMessage {
        private CurrentCamera camera;

        private CameraPreferredConfig config;

        private SurfaceHolder holder;
        private SurfaceTexture texture;
        private Exception exception;
        private Float zoom;

        public CameraEventMessage(CurrentCamera camera,
                                  CameraPreferredConfig config,
                                  SurfaceHolder holder,
                                  SurfaceTexture texture,
                                  Exception exception,
                                  Float zoom) {
            this.camera = camera;

            this.config = config;

            this.holder = holder;
            this.texture = texture;
            this.exception = exception;
            this.zoom = zoom;
        }
    }

    /**
     * Only the application context is kept. The event thread started here keeps running until a
     * QUIT message stops its looper.
     */
    public CameraManager(Context context) {
        this.context = context.getApplicationContext();

        Looper myLooper = Looper.myLooper();
        if (myLooper == null) {
            myLooper = Looper.getMainLooper();
        }

        outgoingEventHandler = new OutgoingEventHandler(myLooper);

        HandlerThread eventThread = new HandlerThread(CameraEventThreadName.EVENT);
        eventThread.start();

        cameraEventHandler = new CameraEventHandler(
                this,
                eventThread.getLooper(),
                outgoingEventHandler);

        preferredConfig = new CameraPreferredConfig();
    }

    /**
     * Only stores the field. The flash and focus Runnables read it when they run on the camera
     * thread, not when they are posted.
     */
    public final synchronized void setCameraManagerListener(final OnCameraManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Same pattern as the other listener setters: remember the value for later sessions, then, if
     * a session exists, apply it on the camera thread only if that session's camera is still open
     * when the Runnable runs.
     */
    public final synchronized void setPreviewListener(final CameraCore.OnPreviewListener listener) {
        this.previewListener = listener;
        if (currentCamera == null) {
            return;
        }

        final CurrentCamera current = currentCamera;

        cameraEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!current.core.isCameraOpen()) {
                    return;
                }
                current.core.setPreviewListener(listener);
            }
        });
    }

    public final synchronized void setFaceDetectionListener(final CameraCore.OnFaceDetectionListener listener) {
        this.faceDetectionListener = listener;
        if (currentCamera == null) {
            return;
        }

        final CurrentCamera current = currentCamera;

        cameraEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!current.core.isCameraOpen()) {
                    return;
                }
                current.core.setFaceDetectionListener(listener);
            }
        });
    }

    public final synchronized void setAutoFocusMoveListener(final CameraCore.OnAutoFocusMoveListener listener) {
        this.autoFocusMoveListener = listener;
        if (currentCamera == null) {
            return;
        }

        final CurrentCamera current = currentCamera;

        cameraEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!current.core.isCameraOpen()) {
                    return;
                }
                current.core.setAutoFocusMoveListener(listener);
            }
        });
    }

    /**
     * removeMessages coalesces zoom requests. For example, ratios 1.5 then 2.0 set before the
     * camera thread gets to them leave only the 2.0 message in the queue.
     */
    public final synchronized void setZoomRatio(float zoomRatio) {
        preferredConfig.zoomRatio = zoomRatio;
        if (currentCamera == null) {
            return;
        }

        CameraEventHandler eventHandler = cameraEventHandler;
        CurrentCamera current = currentCamera;

        eventHandler.removeMessages(CameraEventType.ZOOM);

        Message msg = eventHandler.obtainMessage(CameraEventType.ZOOM,
                new CameraEventMessage(current, null, null, null, null, zoomRatio));
        eventHandler.sendMessage(msg);
    }

    /**
     * The value is recorded in preferredConfig right away and applied later on the camera thread.
     */
    public final synchronized void setFlashMode(final String flashMode) {
        preferredConfig.flashMode = flashMode;
        if (currentCamera == null) {
            return;
        }

        final CurrentCamera current = currentCamera;

        cameraEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!current.core.isCameraOpen()) {
                    return;
                }

                CameraCore core = current.core;
                core.lock.lock();
                try {
                    core.config.flashMode = flashMode;
                    if (core.state == null) {
                        core.changeConfig2(core.config.copy(), false);
                    } else {
                        // The camera's own current flash mode is read here, not the requested one.
                        Camera.Parameters parameters = core.camera.getParameters();
                        // The torch is switched off first before another flash mode is applied.
                        if ("torch".equals(parameters.getFlashMode())) {
                            parameters.setFlashMode("off");
                            core.camera.setParameters(parameters);
                            // Sleeps for 100 ms after switching the torch off, before the next
                            // parameter change.
                            Thread.sleep(100L);
                        }
                        // If the requested mode is unsupported and the result is empty, the
                        // camera's flash mode is left as it was, but state.flashMode still records
                        // the empty result.
                        String supportedFlashMode = CameraUtils.getSupportedFlashMode(parameters, core.config.flashMode);
                        if (!TextUtils.isEmpty(supportedFlashMode)) {
                            parameters.setFlashMode(supportedFlashMode);
                        }
                        core.camera.setParameters(parameters);
                        core.state.flashMode = supportedFlashMode;
                    }
                } catch (Exception ignored) {
                } finally {
                    core.lock.unlock();
                }

                // Posted outside the try, so listeners get PREVIEW_STARTED even when applying the
                // flash mode failed.
                outgoingEventHandler.postPreviewStarted(current.core, listener);
            }
        });
    }

    public final synchronized void setFocusMode(final String focusMode) {
        // A null or empty mode throws here, before anything is recorded or queued.
        preferredConfig.setFocusMode(focusMode);

        if (currentCamera == null) {
            return;
        }

        final CurrentCamera current = currentCamera;

        cameraEventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!current.core.isCameraOpen()) {
                    return;
                }
                current.core.setFocusMode(focusMode);
                outgoingEventHandler.postPreviewStarted(current.core, listener);
            }
        });
    }

    /**
     * Stores a copy and, with a session open, replaces any CONFIGURE still queued, so only the
     * newest config is applied. The message carries the same copy that preferredConfig now holds.
     */
    public final synchronized void setPreferredConfig(CameraPreferredConfig config) {

        preferredConfig = config.copy();

        if (isOpened()) {
            CameraEventHandler eventHandler = cameraEventHandler;
            CurrentCamera current = currentCamera;

            if (preferredConfig == null) {
                throw new IllegalArgumentException("Requested CameraPreferredConfig is null.");
            }

            eventHandler.removeMessages(CameraEventType.CONFIGURE);

            Message msg = eventHandler.obtainMessage(CameraEventType.CONFIGURE,
                    new CameraEventMessage(current, preferredConfig, null, null, null, null));
            eventHandler.sendMessage(msg);
        }
    }

    /**
     * Returns a copy, so changes made by the caller do not reach the manager until
     * setPreferredConfig is called.
     */
    public final synchronized CameraPreferredConfig getPreferredConfig() {
        return preferredConfig.copy();
    }

    private synchronized boolean isOpened() {
        return currentCamera != null;
    }

    /**
     * Called from the camera thread; it takes the manager's monitor. The RELEASE goes to the back
     * of the queue, after any commands already waiting, and clearing currentCamera makes later
     * setters only record values.
     */
    private synchronized void reportError(Exception e) {
        if (currentCamera == null) {
            return;
        }

        Message msg = cameraEventHandler.obtainMessage(CameraEventType.RELEASE,
                new CameraEventMessage(currentCamera, null, null, null, e, null));

        cameraEventHandler.sendMessage(msg);
        currentCamera = null;
    }

    /**
     * The same instance again is ignored. Passing null clears both targets and queues nothing.
     */
    public final synchronized void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (this.surfaceTexture == surfaceTexture) {
            return;
        }

        this.surfaceHolder = null;

        this.surfaceTexture = surfaceTexture;
        sendPreviewSurface();
    }

    /**
     * Round-trips through copies and, if a session is open, queues a fresh CONFIGURE with the same
     * values.
     */
    public final synchronized void reapplyConfig() {
        setPreferredConfig(getPreferredConfig());
    }

    /**
     * Locks the same monitor as the synchronized methods; it is re-entrant when called from
     * setSurfaceTexture.
     */
    private final void sendPreviewSurface() {
        synchronized (this) {
            if (currentCamera == null) {
                return;
            }

            if (surfaceTexture != null) {
                Message msg = cameraEventHandler.obtainMessage(CameraEventType.START_PREVIEW_WITH_SURFACE,
                        new CameraEventMessage(currentCamera, null, null, surfaceTexture, null, null));
                cameraEventHandler.sendMessage(msg);
            } else if (surfaceHolder != null) {
                Message msg = cameraEventHandler.obtainMessage(CameraEventType.START_PREVIEW_WITH_SURFACE,
                        new CameraEventMessage(currentCamera, null, surfaceHolder, null, null, null));
                cameraEventHandler.sendMessage(msg);
            }
        }
    }

    private static class CameraEventThreadName {
        static final String EVENT = "CameraManager";
    }

    /**
     * Codes for CameraEventHandler's what field. EventType codes go to a different handler, so
     * equal values in the two sets do not clash.
     */
    private static class CameraEventType {
        static final int OPEN_AND_CONFIGURE = 0;

        static final int STOP_PREVIEW = 3;

        static final int START_PREVIEW_WITH_SURFACE = 2;

        static final int ZOOM = 6;

        static final int CONFIGURE = 5;

        static final int RELEASE = 1;

        static final int QUIT = 4;
    }

    private static class EventType {
        static final int FAIL = 5;

        static final int PREVIEW_STARTED = 3;

        static final int PREVIEW_STOPPED = 2;

        static final int CONFIGURED = 1;

        static final int CLOSED = 4;

        static final int OPENED = 0;

    }

    /**
     * All callbacks run on the manager's callback looper. onError receives the exception that
     * caused the session to be released.
     */
    public interface OnCameraManagerListener {
        void onOpened(CameraState state);

        void onConfigured(CameraState state);

        void onPreviewStopped(CameraState state);

        void onPreviewStarted(CameraState state);

        void onClosed(CameraState state);

        void onError(Exception e);
    }
}
