/*
 * Encodes video drawn into an input Surface created by the encoder. onCodecStarted creates that
 * surface and posts it to the record-surface listener on that listener's looper. onStopping posts
 * its destruction, signals end of stream and releases it. Frame times come from queueTimestamp
 * rather than the codec: each drained buffer with data takes the next queued time, or repeats the
 * last one used. createCodec tries the full format with profile first and falls back to the
 * mandatory values only. Input listeners are refused, and encoded output reaches the output
 * listener through the base loop.
 */
package com.linecorp.recorder.core.tracks;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.linecorp.opengl.util.PresentationClock;
import com.linecorp.recorder.core.MediaTrackFormat;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncodeTrack extends MediaCodecTrack {

    public final MediaTrackFormat format;
    public PresentationClock clock;

    private OnRecordSurfaceListener recordSurfaceListener;
    private Handler listenerHandler;

    /**
     * Non-null from onCodecStarted until onStopping.
     */
    private Surface inputSurface;
    /**
     * Same codec as the base field, kept for signalEndOfStream; cleared in onStopping, which makes
     * later calls do nothing.
     */
    private MediaCodec encoder;

    /**
     * Fallback time for buffers with no queued timestamp; reset to 0 on each start.
     */
    private long lastPresentationTimeUs;
    /**
     * Concurrent, so queueTimestamp may run on the drawing thread; times are consumed in FIFO
     * order.
     */
    private final Queue<Long> timestamps = new ConcurrentLinkedQueue<>();

    public VideoEncodeTrack(MediaTrackFormat format) {
        this.format = format;
    }

    /**
     * Times queued but not yet matched with an encoded buffer.
     */
    public final int getPendingTimestampCount() {
        return timestamps.size();
    }

    public final void queueTimestamp(long timestamp) {
        timestamps.add(timestamp);
        // Drains promptly when running with an output listener and output has not ended.
        scheduleOutput();
    }

    public final synchronized void setOnRecordSurfaceListener(OnRecordSurfaceListener listener, Looper looper) {
        // With a live surface, the old listener is told it is gone and the new one that it exists,
        // so switching listeners mid-recording still hands over the surface.
        if (inputSurface != null) {
            notifySurfaceDestroyed(inputSurface);
        }

        recordSurfaceListener = listener;
        if (recordSurfaceListener == null) {
            listenerHandler = null;
        } else {
            listenerHandler = new Handler(looper != null ? looper : Looper.myLooper());
        }

        if (inputSurface != null) {
            notifySurfaceCreated(inputSurface);
        }
    }

    public final synchronized void signalEndOfStream() {
        if (encoder != null) {
            try {
                // An IllegalStateException from the codec is ignored; scheduleOutput then drains
                // so the end-of-stream buffer can reach the listener.
                encoder.signalEndOfInputStream();
            } catch (IllegalStateException e) {
            }
            scheduleOutput();
        }
    }

    @Override
    public final void setInputBufferListener(OnInputBufferListener listener, Looper looper) {
        throw new UnsupportedOperationException("VideoEncodeTrack is not support setOnInputBufferListener(). Call setOnRecordSurfaceListener() instead.");
    }

    @Override
    public final MediaCodec createCodec() throws Exception {
        // If configuring with the full profile format throws, a fresh encoder is tried with
        // mandatory values only; a second failure propagates.
        try {
            return createEncoder(false);
        } catch (Exception e) {
            return createEncoder(true);
        }
    }

    @Override
    protected final synchronized void onCodecStarted(MediaCodec encoder, PresentationClock clock) {
        this.encoder = encoder;
        lastPresentationTimeUs = 0;
        this.clock = clock;
        // Created between configure and codec.start(), as MediaCodec requires for an input
        // surface.
        inputSurface = encoder.createInputSurface();
        notifySurfaceCreated(inputSurface) ;
    }

    @Override protected final void onStarted() {
    }

    @Override protected final void onInputQueued() {
    }

    @Override
    protected final MediaTrackFormat onOutputFormatChanged(MediaCodec codec) {
        return MediaTrackFormat.mergeDefaults(codec.getOutputFormat(), format);
    }

    @Override
    protected final boolean processOutputInfo(MediaCodec.BufferInfo info) {

        // Config buffers never arrive here; processOutput keeps them. With queued times 1000 and
        // 2000, three buffers with data get 1000, 2000 and 2000. Empty buffers reuse the last
        // time.
        if (info.size > 0 && info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            Long timestamp = timestamps.poll();

            if (timestamp != null) {
                info.presentationTimeUs = timestamp;
                lastPresentationTimeUs = timestamp;
            } else {
                info.presentationTimeUs = lastPresentationTimeUs;
            }
        } else {
            info.presentationTimeUs = lastPresentationTimeUs;
        }

        // Encoded output is never rendered; the encoder has no output surface.
        return false;

    }

    @Override
    protected final synchronized void onStopping() {
        // Listeners learn of destruction before end of stream is signalled and the surface is
        // released, all before codec.stop().
        if (inputSurface != null) {
            notifySurfaceDestroyed(inputSurface);
        }
        signalEndOfStream();
        if (inputSurface != null) {
            inputSurface.release();
        }
        inputSurface = null;
        encoder = null;
    }

    @Override
    protected final void onReleased() {
        // Unused times are dropped so they do not carry into the next run.
        timestamps.clear();
    }

    private void notifySurfaceCreated(final Surface surface){
        if (recordSurfaceListener == null || listenerHandler == null) {
            return;
        }

        // Captured so a later listener change cannot redirect this pending post.
        final OnRecordSurfaceListener listener = recordSurfaceListener;
        listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSurfaceCreated(surface);
            }
        });
    }

    private void notifySurfaceDestroyed(final Surface surface) {
        if (recordSurfaceListener == null || listenerHandler == null) {
            return;
        }

        final OnRecordSurfaceListener listener = recordSurfaceListener;
        listenerHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSurfaceDestroyed();
            }
        });
    }

    /**
     * useMandatoryFormat selects the format built from mandatory values alone instead of the
     * profile-bearing one.
     */
    private MediaCodec createEncoder(boolean useMandatoryFormat) throws Exception {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(format.mandatoryValues.mimeType);
            codec.configure(
                    useMandatoryFormat ? MediaTrackFormat.createMediaFormat(format.mandatoryValues) : format.toMediaFormatWithProfile(),
                    null,
                    null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            return codec;
        } catch (Exception e) {
            if (codec != null) {
                codec.release();
            }
            throw e;
        }
    }

    /**
     * Callbacks run on the looper given to setOnRecordSurfaceListener, or on the looper of the
     * thread that set the listener when none is given.
     */
    public interface OnRecordSurfaceListener {
        void onSurfaceCreated(Surface surface);

        void onSurfaceDestroyed();
    }

}
