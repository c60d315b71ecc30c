package com.linecorp.recorder.util;

import java.util.LinkedList;

/**
 * An audio/video sample queue that keeps track of the memory used by its buffers.
 */
public class SampleBufferQueue {
    public final LinkedList<SampleBufferHolder> queue = new LinkedList<>();

    /** Total size of buffers in the queue, in bytes. */
    public long totalBytes;
    private final long capacity;

    @SuppressWarnings("WeakerAccess")
    public SampleBufferQueue() {
        this(DEFAULT_BUFFER_QUEUE_CAPACITY);
    }

    @SuppressWarnings("WeakerAccess")
    public SampleBufferQueue(long capacity) {
        this.capacity = capacity;
    }

    public final float fillRatio() {
        // totalBytes sums buffer capacities, not valid data, so this measures memory held. Nothing
        // caps add, so the ratio can exceed 1. A capacity of 0 yields Infinity or NaN.
        return totalBytes / (float) capacity;
    }

    public final void add(SampleBufferHolder holder) {
        queue.add(holder);
        totalBytes += holder.buffer.capacity();
    }

    public final SampleBufferHolder poll() {
        SampleBufferHolder holder = queue.poll();
        if (holder == null) {
            return null;
        } else {
            totalBytes -= holder.buffer.capacity();
            return holder;
        }
    }

    /**
     * The default total capacity of queued buffers.
     */
    private static final long DEFAULT_BUFFER_QUEUE_CAPACITY = 5 * 1_024 * 1_024;
}
