/*
 * Runs a MediaCodec through its base class's polling loop. start resets per-run state, then
 * creates, prepares and starts the codec through subclass hooks. processInput dequeues input
 * buffers and lets the input listener fill them before queueing. processOutput drains output,
 * records format and buffer-set changes, and keeps codec-config buffers. Every other buffer goes
 * to the output listener, with the format sent once just before the first. End-of-stream flags on
 * queued input and drained output turn each side's readiness off. release drains once, then stops
 * and releases the codec.
 */
package com.linecorp.recorder.core.tracks;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.linecorp.opengl.util.PresentationClock;
import com.linecorp.recorder.core.MediaTrackFormat;
import com.linecorp.recorder.util.ByteBufferUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Base implementation of track which handles {@link android.media.MediaCodec} input and output.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MediaCodecTrack extends BaseMediaTrack {

    /**
     * Reused for every buffer; each input buffer's info is reset before the listener fills it.
     */
    protected MediaCodec.BufferInfo
            inputInfo = new MediaCodec.BufferInfo(),
            outputInfo = new MediaCodec.BufferInfo();

    /**
     * Set once an end-of-stream flag has been queued or dequeued; readiness then returns false, so
     * the base loop skips that side while ticks continue.
     */
    protected boolean
            inputEnded, outputEnded;

    /**
     * Cached output buffer array, used only below Lollipop and refreshed on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] outputBuffers;
    /**
     * Output format from the latest INFO_OUTPUT_FORMAT_CHANGED; sent to the listener at most once
     * per start.
     */
    private MediaTrackFormat format;
    /**
     * Copies of codec-config buffers in arrival order, later stored as csd-0, csd-1 and so on.
     */
    private ArrayList<ByteBuffer> csdBuffers = new ArrayList<>();
    private boolean formatSent;

    /**
     * Null before start and after release; both process methods return early while it is null.
     */
    protected MediaCodec codec;

    @Override
    public final synchronized void start(PresentationClock clock) throws Exception {
        inputEnded = false;
        outputEnded = false;
        format = null;
        csdBuffers.clear();
        formatSent = false;

        // After the reset, so a restarted track is seen as ready and its first messages post.
        super.start(clock);

        // Messages posted by super.start take this lock in handleMessage, which start still holds,
        // so they only run once the codec exists and has started.
        codec = createCodec();
        // Runs after configure but before codec.start(), the window in which
        // MediaCodec.createInputSurface must be called, as VideoEncodeTrack does.
        onCodecStarted(codec, clock);
        codec.start();

        cacheOutputBuffers(codec);

        onStarted();
    }

    @Override
    public final synchronized void release() {
        // Stops the polling loop first, so the drain below cannot race a handler tick.
        super.release();

        if (codec != null) {

            try {
                // A hint of 0 removes the count limit, so this drains until the codec has nothing
                // ready, the listener is not ready, or end of stream arrives. Failures are ignored
                // so that stop and release still happen.
                processOutput(0, outputListener);
            } catch (Exception e) {
            }

            // Runs before codec.stop(), while subclasses can still use the codec, for example to
            // signal end of input.
            onStopping();

            try {
                codec.stop();
            } catch (Exception e) {
            }

            codec.release();

            onReleased();
        }

        // Cleared so later process calls return early and a second release does nothing.
        codec = null;
    }

    /**
     * Create configured {@link android.media.MediaCodec}.
     * This method is called by {@link #start} method.
     * After creating, {@link #codec} is set automatically and this track will start transcoding using it.
     */
    public abstract MediaCodec createCodec() throws Exception;

    protected abstract void onCodecStarted(MediaCodec codec, PresentationClock clock);

    protected abstract MediaTrackFormat onOutputFormatChanged(MediaCodec codec);

    /** Called when the {@link #codec} is started. */
    protected abstract void onStarted();

    /** Called when the release method is called. */
    protected abstract void onStopping();

    /** Called when the {@link #codec} is released. */
    protected abstract void onReleased();

    /**
     * Called for each dequeued input buffer, before the listener fills it.
     */
    protected abstract void onInputQueued();

    /**
     * @return true if track should render output buffer to output surface.
     */
    protected abstract boolean processOutputInfo(MediaCodec.BufferInfo info);

    @Override
    protected final boolean isOutputReady() {
        // keep polling while eos is not dequeued.
        return !outputEnded;
    }

    @Override
    protected final boolean isInputReady() {
        // keep polling while eos is not queued.
        return !inputEnded;
    }

    @Override
    protected final synchronized void processInput(int countHint, OnInputBufferListener listener) throws Exception {
        if (codec == null) {
            return;
        }

        // A countHint of 0 or less means no limit. The loop also stops when the listener is not
        // ready, when no input buffer is free, or after an end-of-stream buffer is queued. A
        // timeout of 0 means dequeueing never blocks.
        for (int i = 0; (countHint <= 0 || i < countHint) && (listener == null || listener.isReady(this)); i++) {
            int inputBufferIndex = codec.dequeueInputBuffer(0);
            if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (inputBufferIndex < 0) {
                // Any other negative status is treated as an error, which the base handler routes
                // to onError.
                throw new Exception("Unexpected status of codec.dequeueInputBuffer(): " + inputBufferIndex);
            }

            final MediaCodec codec = this.codec;
            final MediaCodec.BufferInfo info = this.inputInfo;

            ByteBuffer buffer;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                buffer = codec.getInputBuffers()[inputBufferIndex];
            } else {
                buffer = codec.getInputBuffer(inputBufferIndex);
            }

            // The reset means a listener that writes nothing queues an empty buffer with no flags
            // and time 0.
            if (buffer != null) {
                buffer.clear();
                info.offset = 0;
                info.size = 0;
                info.flags = 0;
                info.presentationTimeUs = 0;
            }

            onInputQueued();

            if (listener != null) {
                // The listener writes data into the buffer and sets offset, size, time and flags
                // in inputInfo; those values are queued as written.
                listener.onBuffer(this, buffer, inputInfo);
            }

            codec.queueInputBuffer(inputBufferIndex,
                    inputInfo.offset,
                    inputInfo.size,
                    inputInfo.presentationTimeUs,
                    inputInfo.flags);

            if ((inputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // all input data consumed
                inputEnded = true;
                break;
            }
        }
    }

    @Override
    protected final synchronized void processOutput(int countHint, OnOutputBufferListener listener) throws Exception {
        if (codec == null) {
            return;
        }

        for (int i = 0; (countHint <= 0 || i < countHint) && (listener == null || listener.isReady(this)); i++) {

            int outputBufferIndex = codec.dequeueOutputBuffer(outputInfo, 0);

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Stored but not sent yet; notifyFormat sends it with the first data buffer, so
                // config buffers collected before it can be attached.
                format = onOutputFormatChanged(codec);

            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                cacheOutputBuffers(codec);

            } else if (outputBufferIndex < 0) {
                throw new Exception("Unexpected status of codec.dequeueOutputBuffer(): " + outputBufferIndex);
            } else {

                final MediaCodec codec = this.codec;
                final MediaCodec.BufferInfo info = this.outputInfo;

                ByteBuffer buffer;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buffer = outputBuffers[outputBufferIndex];
                } else {
                    buffer = codec.getOutputBuffer(outputBufferIndex);
                }

                if (buffer != null) {
                    // Limits the buffer to valid bytes; for offset 16 and size 4000, position is
                    // 16 and limit is 4016.
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                }

                boolean render = false;

                if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Copied because the buffer goes back to the codec right below; config data is
                    // never handed to the listener.
                    csdBuffers.add(ByteBufferUtil.copyBuffer(buffer));
                } else {
                    notifyFormat(listener);
                    render = processOutputInfo(outputInfo);

                    if (listener != null) {
                        listener.onBuffer(this, buffer, outputInfo);
                    }
                }

                // Renders only when the subclass asks, which only has an effect for a codec
                // configured with a surface.
                codec.releaseOutputBuffer(outputBufferIndex, render);

                if ((outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // all output data processed.
                    outputEnded = true;
                    break;
                }
            }
        }
    }

    private void cacheOutputBuffers(MediaCodec codec) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            outputBuffers = codec.getOutputBuffers();
        }
    }

    /**
     * Sends the format once per start, and only after an output-format change has been seen.
     */
    private void notifyFormat(OnOutputBufferListener listener) {
        if (formatSent || format == null) {
            return;
        }

        // Collected copies are attached only when the codec's format has no csd-0; two config
        // buffers become csd-0 and csd-1.
        if (!format.mediaFormat.containsKey("csd-0")) {
            // collected csd buffers
            final int size = csdBuffers.size();
            for (int i = 0; i < size; i++) {
                ByteBuffer buffer = csdBuffers.get(i);
                format.mediaFormat.setByteBuffer("csd-" + i, buffer);
            }
        }

        if (listener != null) {
            listener.onFormatChanged(this, format);
        }

        formatSent = true;
    }

}
