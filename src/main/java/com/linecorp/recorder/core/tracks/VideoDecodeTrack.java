/*
 * Decodes video straight onto a Surface. The codec is configured with outputSurface, every output
 * buffer is released with render true, and each frame's presentation time is queued for the
 * caller. Input still runs on the base polling loop through the input listener. Output is pulled
 * by the caller through tryToRenderAFrameToOutputSurface, which drains at most one output buffer
 * per call. setOutputBufferListener is refused, so outputListener stays null. isRunning reports a
 * started flag that is set once the codec starts and cleared during release.
 */
package com.linecorp.recorder.core.tracks;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;

import com.linecorp.opengl.util.PresentationClock;
import com.linecorp.recorder.core.MediaTrack;
import com.linecorp.recorder.core.MediaTrackFormat;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@linkplain MediaTrack} that is decoding a video stream and returns a video frame on draw timing.
 * Notice: This track does not follow normal routine of media track that is issuing asynchronous output.
 * This track instead is mostly asynchronous on input but serves a client with synchronous output
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoDecodeTrack extends MediaCodecTrack {

    public final MediaTrackFormat format;
    /**
     * Set when the end-of-stream buffer is drained; after that, tryToRenderAFrameToOutputSurface
     * returns false without draining.
     */
    public boolean endOfStream;

    /**
     * Read only in createCodec, so setOutputSurface must precede start to take effect.
     */
    private Surface outputSurface;
    /**
     * Concurrent queue, so the caller may poll or peek from another thread while frames add
     * entries; it holds one entry per rendered non-end frame, in output order.
     */
    private final Queue<Long> timestamps = new ConcurrentLinkedQueue<>();
    private boolean started;
    /**
     * Set by processOutputInfo during a single pull, and tells that pull whether a frame reached
     * the surface.
     */
    private boolean frameAvailable;

    public VideoDecodeTrack(MediaTrackFormat format) {
        this.format = format;
    }

    public final void setOutputSurface(Surface surface) {
        outputSurface = surface;
        scheduleInput();
    }

    @Override
    public final boolean isRunning() {
        return started;
    }

    /**
     * processOutput(1, null) runs one iteration, so a format or buffer-set change uses up the call
     * and it returns false even if a frame is ready next time. It returns true only when this call
     * released a non-end frame.
     */
    public final boolean tryToRenderAFrameToOutputSurface() throws Exception {
        if (!started) {
            throw new IllegalStateException("VideoDecodeTrack is not started.");
        }
        if (endOfStream) {
            return false;
        }
        // Replaces any pending input tick with an immediate one, so decoding keeps pace with the
        // caller's pulls.
        scheduleInput();
        // Cleared first so only a frame released by this call counts.
        frameAvailable = false;
        processOutput(1, outputListener);
        boolean renderedFrame = frameAvailable;
        return renderedFrame;
    }

    public final Long pollTimestamp() {
        return timestamps.poll();
    }

    public final Long peekTimestamp() {
        return timestamps.peek();
    }

    @Override
    public final void setOutputBufferListener(OnOutputBufferListener listener, Looper looper) {
        throw new UnsupportedOperationException("VideoDecodeTrack is not support setOnOutputBufferListener(). Call setOutputSurface() and tryToRenderAFrameToOutputSurface() instead.");
    }

    @Override
    public final MediaCodec createCodec() throws IOException {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(format.mandatoryValues.mimeType);
            // The surface set before start is fixed for this codec's life.
            codec.configure(format.toMediaFormat(), outputSurface, null, 0);
            // Scales decoded frames to fit the surface.
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            return codec;
        } catch (Exception e) {
            if (codec != null) {
                codec.release();
            }
            throw e;
        }
    }

    @Override
    protected final void onCodecStarted(MediaCodec codec, PresentationClock clock) {
        // Per-run state is reset before codec.start(), so timestamps from a previous run are
        // dropped.
        endOfStream = false;
        frameAvailable = false;
        timestamps.clear();
    }

    @Override
    protected final void onStarted() {
        started = true;
    }

    @Override
    protected final void onInputQueued() {
        scheduleOutput();
    }

    @Override
    protected final MediaTrackFormat onOutputFormatChanged(MediaCodec codec) {
        return MediaTrackFormat.mergeDefaults(codec.getOutputFormat(), format);
    }

    @Override
    protected final boolean processOutputInfo(MediaCodec.BufferInfo info) {
        // every output buffer is rendered to the output surface
        boolean renderThisFrame;
        // The end buffer is still released, but it adds no timestamp and does not count as a
        // frame.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            endOfStream = true;
            renderThisFrame = true;
        } else {
            timestamps.add(info.presentationTimeUs);
            renderThisFrame = true;
            frameAvailable = true;
        }
        return renderThisFrame;
    }

    @Override
    protected final void onStopping() {
        // Runs during release after the final drain, so pulls throw IllegalStateException from
        // then on.
        started = false;
    }

    @Override
    protected final void onReleased() {
    }

}
