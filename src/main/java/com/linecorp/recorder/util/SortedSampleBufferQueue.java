/*
 * Orders queued samples by presentation time in a priority queue so peek and poll always give the
 * earliest one, and lowers the byte total by the buffer capacity of each polled holder.
 */
package com.linecorp.recorder.util;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Comparator;
import java.util.PriorityQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SortedSampleBufferQueue {

    public final PriorityQueue<SampleBufferHolder> queue;

    /** Total size of buffers in the queue, in bytes. */
    public long totalBytes;
    public final long capacity;

    @SuppressWarnings("WeakerAccess")
    public SortedSampleBufferQueue() {
        this(DEFAULT_BUFFER_SORTED_QUEUE_CAPACITY);
    }

    @SuppressWarnings("WeakerAccess")
    public SortedSampleBufferQueue(long capacity) {
        // 100 is only the initial heap size; the PriorityQueue grows past it.
        this.queue = new PriorityQueue<>(100, new SampleBufferComparator());
        this.capacity = capacity;
    }

    public final SampleBufferHolder peek() {
        return queue.peek();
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
    private static final long DEFAULT_BUFFER_SORTED_QUEUE_CAPACITY = 5 * 1_024 * 1_024;

    static class SampleBufferComparator implements Comparator<SampleBufferHolder> {
        @Override
        public int compare(SampleBufferHolder left, SampleBufferHolder right) {
            // Explicit comparisons avoid the overflow that narrowing a long difference to int
            // could cause; equal timestamps give 0, and the queue sets no order among them.
            return left.info.presentationTimeUs < right.info.presentationTimeUs ? -1 :
                    left.info.presentationTimeUs > right.info.presentationTimeUs ? 1 : 0;
        }
    }
}
