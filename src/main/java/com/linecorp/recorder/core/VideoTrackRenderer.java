/*
 * Renders a filtered video stream to the display and optionally to an encoder, taking frames
 * either from a virtual surface or from a decode track. Each draw gets a transform matrix from the
 * active RenderingBehavior and draws through mediaFilter into previewFrameBuffer. The behavior
 * then copies that buffer into the encode buffer through encodeSwapper on a second EGL context,
 * and previewSwapper copies it to the display. Encoding and decoding start when the main buffer is
 * attached and stop when it is detached, and each start and stop guards itself against repeated
 * calls.
 */
package com.linecorp.recorder.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.linecorp.opengl.EGLRenderer;
import com.linecorp.opengl.EGLRendererCore;
import com.linecorp.opengl.FrameBuffer;
import com.linecorp.opengl.MainFrameBuffer;
import com.linecorp.opengl.Texture;
import com.linecorp.opengl.TextureFrameBuffer;
import com.linecorp.opengl.filter.MediaFilter;
import com.linecorp.opengl.filter.SurfaceMediaFilterRenderer;
import com.linecorp.opengl.jni.EGLRendererJNI;
import com.linecorp.opengl.math.Matrix4F;
import com.linecorp.opengl.transform.ScaleType;
import com.linecorp.opengl.util.FpsLimiter;
import com.linecorp.opengl.util.FrameBufferSwapper;
import com.linecorp.recorder.core.tracks.VideoDecodeTrack;
import com.linecorp.recorder.core.tracks.VideoEncodeTrack;

/**
 * Base renderer for video encoder and video decoder.
 *
 * Preview (Surface -> DisplaySurface)
 * Filtering (Surface -> EncodeSurface)
 * Decoding (DecodeTrack -> DisplaySurface)
 * Decoding and Filtering (DecodeTrack -> EncodeSurface)
 *
 * One or both are set
 */
public class VideoTrackRenderer extends SurfaceMediaFilterRenderer {
    /**
     * Receives decode, encode and EGL setup errors; reportError delivers them through
     * eventHandler.
     */
    public static interface OnErrorListener {
        void onError(Throwable t);
    }

    public static interface OnOneShotVirtualSurfaceUpdateListener {
        void onUpdate();
    }

    /**
     * Attached to both the display buffer and previewFrameBuffer, so a size change on either end
     * recomputes previewSwapper's transform.
     */
    class InternalFrameBufferUpdateSizeListener implements FrameBuffer.OnUpdateSizeListener {
        private final String label;

        public InternalFrameBufferUpdateSizeListener(String label) {
            this.label = label;
        }

        @Override
        public final void onSizeChanged(FrameBuffer fbo) {
            previewSwapper.updateTransform();
        }
    }

    /**
     * Set through OneShotListenerTask; onDrawFrame calls it and clears it after the next completed
     * frame.
     */
    VideoTrackRenderer.OnOneShotVirtualSurfaceUpdateListener oneShotUpdateListener;

    private InternalFrameBufferUpdateSizeListener mainSizeListener
            = new InternalFrameBufferUpdateSizeListener("MainFrameBuffer");

    private InternalFrameBufferUpdateSizeListener targetSizeListener
            = new InternalFrameBufferUpdateSizeListener("TargetFrameBuffer");

    /**
     * Set false to stop rendering preview screen, but still produce encoded frames.
     */
    public boolean renderEnabled = true;

    /**
     * Turn on FPS limit to the frame rate of the encode track.
     */
    public boolean fpsLimitEnabled = false;

    /**
     * Skip frames while the encode track still has pending timestamps.
     */
    public boolean throttleEncodeEnabled = false;

    /**
     * Video decoder. May be null.
     */
    public VideoDecodeTrack decodeTrack;

    /**
     * Video encoder. May be null for preview only usage.
     */
    public VideoEncodeTrack encodeTrack;

    /**
     * Read when reportError's posted Runnable runs; if null, the error is dropped.
     */
    public OnErrorListener errorListener;

    /**
     * Fixed width value when you do not use video decode track.
     * We use this value when a track is setup again with null decode track.
     */
    Integer virtualWidth = null;

    /**
     * Fixed height value when you do not use video decode track.
     * We use this value when a track is setup again with null decode track.
     */
    Integer virtualHeight = null;

    /**
     * Second EGL context bound to the encoder's input surface, created with the main context's
     * handle passed as the shared context. It is active only between onSurfaceCreated and release,
     * and the behaviors skip encoding while it is inactive.
     */
    private final EGLRendererCore eglCore = new EGLRendererCore();

    /**
     * Installed permanently as the render manager's filter: setFilter only swaps its inner filter,
     * and SetTracksTask sets its rotation.
     */
    final VideoTrackMediaFilter mediaFilter = new VideoTrackMediaFilter();

    /**
     * Render target of the filter; its texture is the source for both the display copy and the
     * encode copy. It is null while no main buffer is attached.
     */
    TextureFrameBuffer previewFrameBuffer;

    private FrameBufferSwapper previewSwapper;

    /**
     * FrameBuffer sent to encoder.
     * Size is the encode resolution.
     */
    private MainFrameBuffer encodeFrameBuffer;

    /**
     * Draw preview FrameBuffer to encode FrameBuffer.
     */
    FrameBufferSwapper encodeSwapper;

    /**
     * Kept so that stopEncode removes encodeSizeListener from the same buffer it was added to.
     */
    private TextureFrameBuffer encodeSource;

    private FrameBuffer.OnUpdateSizeListener encodeSizeListener;

    /**
     * Surface to be sent to dec.
     */
    private Surface decodeSurface;

    /**
     * When set, its width and height take precedence over every other source of the preview buffer
     * size.
     */
    private RectF cropRect;

    private ScaleType previewScaleType;
    private RectF previewRect;

    ScaleType encodeScaleType;
    RectF encodeRect;

    private final FpsLimiter fpsLimiter = new FpsLimiter();

    /**
     * Replaced by SetTracksTask according to which tracks are set.
     */
    RenderingBehavior behavior = new PreviewBehavior();

    private boolean pendingBehaviorReset;

    /**
     * Per-mode strategy used by onDrawFrame. pendingMatrix holds a transform that was obtained but
     * not yet drawn, so a failed drawFrame retries with it. If needsFrame is false, the next pass
     * fetches nothing and retries renderFrame on the frame already in previewFrameBuffer.
     */
    abstract class RenderingBehavior {
        Matrix4F transformMatrix;

        Matrix4F pendingMatrix;

        boolean needsFrame = true;

        abstract Matrix4F getTransformMatrix();

        abstract boolean isEndOfStream();

        abstract boolean renderFrame();

        abstract boolean shouldStopOnFailure();
    }

    /**
     * No tracks: frames come from the virtual surface and are only shown, renderFrame always
     * succeeds and the stream never ends.
     */
    class PreviewBehavior extends RenderingBehavior {
        @Override
        public final Matrix4F getTransformMatrix() {
            return virtualSurfaceManager.getTransformMatrix();
        }

        @Override
        final boolean isEndOfStream() {
            return false;
        }

        @Override
        public final boolean renderFrame() {
            return true;
        }

        @Override
        final boolean shouldStopOnFailure() {
            return false;
        }
    }

    /**
     * Records the virtual surface, timestamping frames from the encode track's clock. Every early
     * return reports true, so a skipped frame is dropped rather than retried.
     */
    class VirtualSurfaceToEncodeTrackBehavior extends RenderingBehavior {
        @Override
        public final Matrix4F getTransformMatrix() {
            return virtualSurfaceManager.getTransformMatrix();
        }

        @Override
        final boolean isEndOfStream() {
            return false;
        }

        @Override
        public final boolean renderFrame() {
            // Either the encoder context is not yet created or encoding has stopped, so this frame
            // is dropped.
            if (!eglCore.active || encodeSwapper == null) {
                return true;
            }

            long timestamp = encodeTrack.clock.getMicros();
            if (fpsLimitEnabled && !fpsLimiter.shouldDraw(timestamp)) {
                return true;
            }

            // Throttle
            if (throttleEncodeEnabled) {
                // Any timestamp still pending in the encoder causes this frame to be skipped.
                if (encodeTrack.getPendingTimestampCount() > 0) {
                    return true;
                }
            }

            // Draws into the encoder surface on eglCore, queues the timestamp and submits with
            // render. It then rebinds the main context so that the preview copy goes to the
            // display.
            eglCore.makeCurrent();
            encodeSwapper.draw();
            encodeTrack.queueTimestamp(timestamp);
            eglCore.render();
            core.makeCurrent();
            return true;
        }

        @Override
        final boolean shouldStopOnFailure() {
            return false;
        }
    }

    /**
     * Plays a decode track to the display. When no decoded timestamp is waiting,
     * getTransformMatrix asks the decoder to render one more frame into the virtual surface, and
     * renderFrame consumes that timestamp. A decode error stops decoding and is reported.
     */
    class DecodeTrackToDisplayBehavior extends RenderingBehavior {
        @Override
        public final Matrix4F getTransformMatrix() {
            if (decodeTrack.peekTimestamp() == null) {
                try {
                    decodeTrack.tryToRenderAFrameToOutputSurface();
                } catch (Exception e) {
                    stopDecode(decodeTrack);
                    reportError(e);
                }
            }
            return virtualSurfaceManager.getTransformMatrix();
        }

        @Override
        final boolean isEndOfStream() {
            // Once this is true, onDrawFrame skips the behavior entirely but still copies the last
            // preview to the display.
            return decodeTrack.endOfStream;
        }

        @Override
        public final boolean renderFrame() {
            decodeTrack.pollTimestamp();
            return true;
        }

        @Override
        final boolean shouldStopOnFailure() {
            return false;
        }
    }

    /**
     * Sets mediaFilter as the filter once, for the life of the renderer.
     */
    public VideoTrackRenderer(EGLRenderer.OnInitializeListener callback) {
        super(callback);
        renderManager.setFilter(mediaFilter);
    }

    /**
     * Transcoding: every decoded frame is filtered and encoded. shouldStopOnFailure returns true
     * to keep frames moving even with no display, until a decode fails.
     */
    class DecodeTrackToEncodeTrackBehavior extends RenderingBehavior {
        /**
         * Cleared by the first renderFrame call that passes both the throttle check and the FPS
         * check.
         */
        private boolean firstFrame = true;

        /**
         * Set once a decode error has stopped both tracks. It blocks further decode attempts and
         * makes shouldStopOnFailure false, so onDrawFrame stops requesting renders.
         */
        private boolean decodeFailed;

        @Override
        final Matrix4F getTransformMatrix() {
            if (!decodeFailed && decodeTrack.peekTimestamp() == null) {
                try {
                    decodeTrack.tryToRenderAFrameToOutputSurface();
                } catch (Exception e) {
                    decodeFailed = true;
                    stopDecode(decodeTrack);
                    stopEncode(encodeTrack);
                    reportError(e);
                }
            }
            return virtualSurfaceManager.getTransformMatrix();
        }

        @Override
        final boolean isEndOfStream() {
            // Passes the decoder's end of stream on to the encoder; returning true stops
            // onDrawFrame from fetching more frames.
            if (decodeTrack.endOfStream) {
                encodeTrack.signalEndOfStream();
                return true;
            }
            return false;
        }

        @Override
        final boolean shouldStopOnFailure() {
            return !decodeFailed;
        }

        @Override
        final boolean renderFrame() {
            // Returning false keeps the decoded frame: needsFrame becomes false, so onDrawFrame
            // requests another render and retries renderFrame without fetching a new frame.
            if (!eglCore.active || encodeSwapper == null) {
                return false;
            }

            // Throttle
            if (throttleEncodeEnabled) {
                // Allows one pending timestamp. For example, with 2 pending the frame waits and is
                // retried; with 1 it is encoded.
                if (encodeTrack.getPendingTimestampCount() > 1) {
                    return false;
                }
            }

            // The timestamp is taken only after the throttle check, so a throttled frame keeps its
            // timestamp for the retry.
            long timestamp = decodeTrack.pollTimestamp();

            // Limit FPS
            if (fpsLimitEnabled && !fpsLimiter.shouldDraw(timestamp)) {
                // A frame over the FPS limit has its timestamp consumed but is not encoded.
                // Returning true lets the next frame be decoded.
                return true;
            }

            // Skip first frame from drawing
            if (firstFrame) {
                firstFrame = false;
                // The timestamp is still queued even though nothing is drawn or submitted for it.
                encodeTrack.queueTimestamp(timestamp);
                return true;
            }

            eglCore.makeCurrent();
            encodeSwapper.draw();
            encodeTrack.queueTimestamp(timestamp);
            eglCore.render();
            core.makeCurrent();
            return true;
        }
    }

    /**
     * Runs on the render thread, and null removes the crop. updatePreviewFrameBufferSize then sizes
     * the preview buffer to the crop, e.g. a 640x360 crop gives a 640x360 buffer.
     */
    public final void setCropRect(final Rect rect) {
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                if (rect == null) {
                    cropRect = null;
                } else {
                    cropRect = new RectF(rect);
                }
                // Applies the crop to mediaFilter, then resizes the preview buffer to the crop.
                new RectUpdateTask(mediaFilter, cropRect).run();
                updatePreviewFrameBufferSize();
            }
        });
    }

    /**
     * Stores how previewFrameBuffer is fitted onto the display, with a null region meaning none.
     * attachMainBuffer also uses these values if previewSwapper is created later.
     */
    public final void setPreviewScaleType(final ScaleType type, final Rect region) {
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                previewScaleType = type;
                if (region == null) {
                    previewRect = null;
                } else {
                    previewRect = new RectF(region);
                }
                if (previewSwapper != null) {
                    previewSwapper.setRegion(previewRect, previewScaleType);
                }
            }
        });
    }

    @Override
    public final void setFilter(MediaFilter filter) {
        mediaFilter.setInnerFilter(filter);
    }

    /**
     * Mirror of SetTracksTask's check: a listener cannot be set while a decode track is set.
     */
    @Override
    public final synchronized void setVirtualSurfaceListener(OnVirtualSurfaceListener listener) {
        if (decodeTrack != null) {
            throw new IllegalStateException("You should not call setOnVirtualSurfaceListener() after calling setTracks() with videoDecodeTrack.");
        }
        super.setVirtualSurfaceListener(listener);
    }

    /**
     * Also remembers the size, so that SetTracksTask can restore it when tracks are replaced with
     * no decode track.
     */
    @Override
    public final synchronized void setSurfaceSize(Integer width, Integer height) {
        if (decodeTrack != null) {
            throw new IllegalStateException("You should not call setVirtualSurfaceSize() after calling setTracks() with videoDecodeTrack.");
        }
        virtualWidth = width;
        virtualHeight = height;
        super.setSurfaceSize(width, height);
    }

    /**
     * Size precedence is crop rect, then the decode track's format, then the attached texture; for
     * example, a 1920x1080 decode with a 640x360 crop gives a 640x360 buffer. The buffer and
     * preview swapper are built only while previewFrameBuffer is null. Later calls only restart
     * encoding and decoding, which do nothing if already running.
     */
    @Override
    public final synchronized void attachMainBuffer(Texture texture) {
        int textureWidth = texture.width;
        int textureHeight = texture.height;
        if (decodeTrack != null) {
            textureWidth = decodeTrack.format.mandatoryValues.width;
            textureHeight = decodeTrack.format.mandatoryValues.height;
        }
        if (cropRect != null) {
            textureWidth = (int) cropRect.width();
            textureHeight = (int) cropRect.height();
        }
        if (previewFrameBuffer == null) {
            FrameBuffer display = mainFrameBuffer;
            previewFrameBuffer = new TextureFrameBuffer(textureWidth, textureHeight);
            previewSwapper = new FrameBufferSwapper(previewFrameBuffer.texture, display,
                    previewRect, previewScaleType, 0, true);
            display.addSizeListener(mainSizeListener);
            previewFrameBuffer.addSizeListener(targetSizeListener);
            renderManager.setFrameBuffer(previewFrameBuffer);
        }

        startEncode(previewFrameBuffer, encodeTrack, decodeTrack != null);
        startDecode(decodeTrack);
    }

    @Override
    public final synchronized void onSurfaceReset() {
        updatePreviewFrameBufferSize();
    }

    /**
     * Stops decoding and encoding before dropping previewFrameBuffer, whose texture the encode
     * swapper reads. Nulling the buffer makes a later attachMainBuffer rebuild it.
     */
    @Override
    public final synchronized void detachMainBuffer() {
        stopDecode(decodeTrack);
        stopEncode(encodeTrack);

        if (previewFrameBuffer != null) {
            mainFrameBuffer.removeSizeListener(mainSizeListener);
            previewFrameBuffer.removeSizeListener(targetSizeListener);
            previewFrameBuffer.clearListeners();
            previewFrameBuffer = null;
            previewSwapper.release();
            previewSwapper = null;
            renderManager.setFrameBuffer(null);
        }
    }

    /**
     * One pass works as follows. A transform is fetched only if the behavior wants a frame and
     * none is pending. The frame is drawn into previewFrameBuffer, the behavior encodes or
     * consumes it, and the result is copied to the display. Steps that cannot finish call
     * requestRender, and the return value says whether the display was drawn.
     */
    @Override
    public final boolean onDrawFrame(final boolean surfaceTextureUpdated) {
        boolean frameReady = true;

        if (pendingBehaviorReset) {
            RenderingBehavior behavior = this.behavior;
            if (behavior.transformMatrix != null) {
                renderManager.drawFrame(behavior.transformMatrix);
            }
            pendingBehaviorReset = false;
        } else if (!behavior.isEndOfStream()) {
            if (behavior.needsFrame && behavior.pendingMatrix == null) {
                behavior.pendingMatrix = behavior.getTransformMatrix();
                // No frame is available: transcoding keeps polling by requesting another render,
                // while the other modes request none.
                if (behavior.pendingMatrix == null) {
                    if (behavior.shouldStopOnFailure()) {
                        requestRender();
                    }
                    frameReady = false;
                }
            }
            if (frameReady && behavior.pendingMatrix != null) {
                behavior.transformMatrix = behavior.pendingMatrix;
                // A failed draw keeps pendingMatrix, so the retry redraws the same frame instead
                // of fetching a new one.
                if (!renderManager.drawFrame(behavior.pendingMatrix)) {
                    requestRender();
                    frameReady = false;
                } else {
                    behavior.pendingMatrix = null;
                }
            }
            if (frameReady) {
                // Fires on the first pass where a frame is drawn and handed to the behavior, then
                // clears itself.
                if (oneShotUpdateListener != null) {
                    oneShotUpdateListener.onUpdate();
                    oneShotUpdateListener = null;
                }
                behavior.needsFrame = behavior.renderFrame();
                if (!behavior.needsFrame || behavior.shouldStopOnFailure()) {
                    requestRender();
                }
            }
        }

        // Runs even at end of stream or when no new frame was ready, copying whatever
        // previewFrameBuffer last held.
        if (renderEnabled && previewSwapper != null) {
            previewSwapper.draw();
            return true;
        }
        return false;
    }

    /**
     * The encoder context is released only if it was created, and before the main renderer.
     */
    @Override
    public final void onRelease() {
        if (eglCore.active) {
            eglCore.release();
        }
        super.onRelease();
    }

    /**
     * The listener is read when the posted Runnable runs on eventHandler, not when the error
     * occurs.
     */
    protected final void reportError(final Throwable t) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onError(t);
                }
            }
        });
    }

    /**
     * Does nothing until both the preview buffer and the virtual texture exist, and calls setSize
     * only when the size actually differs.
     */
    private void updatePreviewFrameBufferSize() {
        Texture texture = virtualSurfaceManager.texture;
        if (previewFrameBuffer != null && texture != null) {
            int expectedWidth = texture.width;
            int expectedHeight = texture.height;
            if (cropRect != null) {
                expectedWidth = (int) cropRect.width();
                expectedHeight = (int) cropRect.height();
            }
            if (previewFrameBuffer.getWidth() != expectedWidth || previewFrameBuffer.getHeight() != expectedHeight) {
                previewFrameBuffer.setSize(expectedWidth, expectedHeight);
            }
        }
    }

    /**
     * Returns early if encoding is running (encodeFrameBuffer is set) or if there is no source or
     * track, so repeated calls are harmless. It builds an encode-sized buffer and a swapper that
     * maps the source into it using encodeRect, encodeScaleType and the track's rotation, and it
     * updates that mapping when the source resizes. The EGL context is created only later, in
     * onSurfaceCreated.
     */
    final void startEncode(final TextureFrameBuffer source, VideoEncodeTrack encodeTrack, boolean decodeTrackSet) {
        // Check parameters and state.
        if (encodeFrameBuffer != null || source == null || encodeTrack == null) {
            return;
        }

        // Initialize states
        float fps = encodeTrack.format.mandatoryValues.frameRate;
        // The limiter restarts at the track's frame rate each time encoding starts.
        fpsLimiter.setFps(fps);
        fpsLimiter.reset();
        encodeFrameBuffer = new MainFrameBuffer(encodeTrack.format.mandatoryValues.width, encodeTrack.format.mandatoryValues.height);

        encodeSwapper = new FrameBufferSwapper(source.texture, encodeFrameBuffer,
                encodeRect, encodeScaleType, encodeTrack.format.mandatoryValues.rotation, decodeTrackSet);
        encodeSizeListener = new FrameBuffer.OnUpdateSizeListener() {
            @Override
            public final void onSizeChanged(FrameBuffer fbo) {
                encodeSwapper.updateTransform();
            }
        };
        encodeSource = source;
        source.addSizeListener(encodeSizeListener);

        // The calling thread's Looper is passed with the surface listener.
        encodeTrack.setOnRecordSurfaceListener(new RecordingRendererRecordSurfaceListener(), Looper.myLooper());
    }

    /**
     * Guarded by encodeFrameBuffer, so repeated calls do nothing. encodeTrack may be null.
     */
    void stopEncode(VideoEncodeTrack encodeTrack) {
        // check parameters and state.
        if (encodeFrameBuffer == null) {
            return;
        }

        // Stop encoding
        encodeFrameBuffer.clearListeners();
        encodeFrameBuffer = null;
        encodeSwapper.release();
        encodeSwapper = null;
        encodeSource.removeSizeListener(encodeSizeListener);
        encodeSource = null;
        encodeSizeListener = null;

        // Clear record surface listener
        if (encodeTrack != null) {
            encodeTrack.setOnRecordSurfaceListener(null, null);
        }
    }

    /**
     * Guarded by decodeSurface, so a running decode is not restarted. Without the virtual
     * SurfaceTexture nothing starts, and attachMainBuffer tries again later.
     */
    void startDecode(VideoDecodeTrack decodeTrack) {
        if (decodeSurface != null) {
            return;
        }
        SurfaceTexture virtualSurface = getSurfaceTexture();
        if (decodeTrack == null || virtualSurface == null) {
            return;
        }
        virtualSurfaceManager.getTransformMatrix();
        decodeSurface = new Surface(virtualSurface);
        decodeTrack.setOutputSurface(decodeSurface);
        try {
            decodeTrack.start(null);
        } catch (Exception e) {
            reportError(e);
        }
        // Requests a render so that the draw loop begins pulling decoded frames.
        requestRender();
    }

    /**
     * Does nothing if no decode is running or the track is null. Otherwise it releases the decoder
     * before the surface it was writing to.
     */
    void stopDecode(VideoDecodeTrack decodeTrack) {
        if (decodeSurface == null) {
            return;
        }
        if (decodeTrack == null) {
            return;
        }
        // Stop decoding
        decodeTrack.release();
        decodeTrack.setOutputSurface(null);
        decodeSurface.release();
        decodeSurface = null;
    }

    /**
     * Creates eglCore on the encoder's input surface, copying the GL version settings from the
     * main context and passing the main context's handle as the shared context. A failure goes to
     * reportError and leaves eglCore inactive, so the behaviors skip encoding. Both callbacks
     * finish by making the main context current again.
     */
    class RecordingRendererRecordSurfaceListener implements VideoEncodeTrack.OnRecordSurfaceListener {
        @Override
        public final void onSurfaceCreated(Surface surface) {
            try {
                EGLRendererCore core = eglCore;
                EGLRendererCore shared = VideoTrackRenderer.this.core;
                core.initialize();
                core.glVersion = VideoTrackRenderer.this.core.glVersion;
                core.glEsVersionBit = VideoTrackRenderer.this.core.glEsVersionBit;
                core.needsSetup = false;
                if (!EGLRendererJNI.createWithWindow(core.handle, surface, core.glVersion, core.glEsVersionBit, true, shared.handle)) {
                    throw new Exception("Could not createWithSurface EGLRenderer. glVersion: "
                            + core.glVersion
                            + " glEsVersionBit: "
                            + core.glEsVersionBit);
                }
                core.active = true;
                VideoTrackRenderer.this.core.makeCurrent();
            } catch (Throwable t) {
                reportError(t);
            }
        }

        @Override
        public final void onSurfaceDestroyed() {
            eglCore.release();
            VideoTrackRenderer.this.core.makeCurrent();
        }
    }
}
