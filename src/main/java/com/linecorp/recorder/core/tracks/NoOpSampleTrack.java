/*
 * Passes samples from an input listener to an output listener without changing them. processInput
 * fills pooled holders of 1 MiB each in little-endian order and queues them. processOutput sends
 * the format once and then hands queued holders to the output listener before recycling them. Each
 * side schedules the other after its batch. Input pauses while the queue's fill ratio is 0.75 or
 * more, and each side stops after an end-of-stream sample. No samples flow out until a format is
 * set.
 */
package com.linecorp.recorder.core.tracks;

import android.media.MediaCodec;

import com.linecorp.opengl.util.PresentationClock;
import com.linecorp.recorder.core.MediaTrackFormat;
import com.linecorp.recorder.util.SampleBufferHolder;
import com.linecorp.recorder.util.SampleBufferPool;
import com.linecorp.recorder.util.SampleBufferQueue;

import java.nio.ByteOrder;

/**
 * Decouples input and output of data to user defined track
 */
public class NoOpSampleTrack extends BaseMediaTrack {

    /**
     * While null, processOutput returns at once and sends nothing.
     */
    protected MediaTrackFormat format;

    protected final SampleBufferQueue queue;
    protected final SampleBufferPool pool;
    /**
     * True only when the constructor got a format; otherwise release clears the format.
     */
    protected boolean retainFormat;

    protected boolean inputEnded, outputEnded, outputStarted;

    /**
     * Capacity requested for each pooled holder, 1 MiB.
     */
    protected int sampleSize = 1024 * 1024;

    public NoOpSampleTrack(MediaTrackFormat format) {
        this.format = format;
        this.retainFormat = format != null;
        // Byte limit of 10 MiB, against which fillRatio gates input.
        queue = new SampleBufferQueue(1024L * 1024 * 10);
        pool = new SampleBufferPool((byte) 0);
    }

    @Override
    public final synchronized void start(PresentationClock clock) throws Exception {
        super.start(clock);

        inputEnded = false;
        outputEnded = false;
        outputStarted = false;
    }

    @Override
    public final synchronized void release() {
        super.release();

        SampleBufferQueue queue = this.queue;
        // Drops queued samples by clearing the queue and its byte total directly.
        queue.queue.clear();
        queue.totalBytes = 0L;

        if (!retainFormat) {
            format = null;
        }
    }

    @Override
    protected final boolean isOutputReady() {
        return !outputEnded;
    }

    @Override
    protected final boolean isInputReady() {
        return !inputEnded && queue.fillRatio() < 0.75f;
    }

    @Override
    protected final synchronized void processInput(int countHint, OnInputBufferListener listener) throws Exception {
        // Unlike MediaCodecTrack, a hint of 0 processes nothing, and the listener must be
        // non-null.
        for (int i = 0; i < countHint && listener.isReady(this); i++) {

            SampleBufferHolder holder = pool.acquire(sampleSize, true, ByteOrder.LITTLE_ENDIAN);
            listener.onBuffer(this, holder.buffer, holder.info);
            // Every holder is queued, even one the listener left empty, so ordering and
            // end-of-stream flags pass through unchanged.
            queue.add(holder);

            if ((holder.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                inputEnded = true;
            }

        }
        // Posts an immediate output message rather than waiting for the next tick.
        scheduleOutput();
    }

    @Override
    protected final synchronized void processOutput(int countHint, OnOutputBufferListener listener) throws Exception {
        if (format == null) {
            return;
        }

        if (!outputStarted) {
            // Sent once per start, before any sample.
            listener.onFormatChanged(this, format);
            outputStarted = true;
        }

        // After this loop scheduleInput() posts input, which resumes once the queue has room again.
        for (int i = 0; i < countHint && listener.isReady(this); i++) {
            // An empty queue makes this iteration do nothing; the loop still runs up to countHint.
            SampleBufferHolder holder = queue.poll();
            if (holder != null) {
                listener.onBuffer(this, holder.buffer, holder.info);
                // The holder returns to the pool right after onBuffer, so its buffer may be reused
                // for a later sample.
                pool.recycle(holder);
                if ((holder.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                }
            }
        }

        // continue to process
        scheduleInput();
    }
}
