/*
 * Interleaves samples from several tracks into a MediaMuxer in presentation-time order. Each track
 * slot has its own timestamp-sorted queue, and writeSamples repeatedly takes the earliest head
 * sample across all slots, writes it under that slot's muxer track index, and returns its holder
 * to a pool that is preallocated at construction. Outside a flush, writing continues only while
 * every track has a queued sample and every head lags its slot's lastTimestampsUs by at least
 * maxSkewUs.
 */
package com.linecorp.recorder.util;

import android.annotation.TargetApi;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.SparseArray;

import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SampleBufferQueueForMuxer {
    public int totalSamples;
    private final int trackCount;

    /**
     * Muxer track index for each slot, passed to writeSampleData; reset sets every entry back to
     * 0.
     */
    public final int[] trackIndexes;
    public final SparseArray<Integer> trackIndexMap;
    public final SortedSampleBufferQueue[] trackQueues;
    public final long[] lastTimestampsUs;
    private final long maxSkewUs;

    public final SampleBufferPool pool;

    public SampleBufferQueueForMuxer(
            int trackCount,
            long trackQueueCapacity,
            long maxSkewUs) {
        this.trackCount = trackCount;
        this.trackIndexes = new int[trackCount];
        this.trackIndexMap = new SparseArray<>();
        this.trackQueues = new SortedSampleBufferQueue[trackCount];
        this.lastTimestampsUs = new long[trackCount];

        this.pool = new SampleBufferPool();
        this.pool.preallocate();

        this.maxSkewUs = maxSkewUs;

        for (int index = 0; index < trackCount; ++index) {
            this.trackQueues[index] = new SortedSampleBufferQueue(trackQueueCapacity);
        }
    }

    public final void writeSamples(MediaMuxer muxer, boolean isFlushing) {
        while (true) {
            int minTrack = -1;
            long minPts = Long.MAX_VALUE;
            boolean outOfSync = true;
            SampleBufferHolder headHolder;

            for (int index = 0; index < trackCount; ++index) {
                headHolder = trackQueues[index].peek();

                if (headHolder == null) {
                    if (isFlushing) {
                        outOfSync = false;
                    } else {
                        return;
                    }
                } else {
                    long headPts = headHolder.info.presentationTimeUs;
                    // A head within maxSkewUs of its slot's last timestamp ends the out-of-sync
                    // state; e.g. with maxSkewUs 100000 and last 500000, a head at 450000 gives
                    // 50000 and stops writing, while 350000 gives 150000 and keeps it going.
                    if (lastTimestampsUs[index] - headPts < this.maxSkewUs) {
                        outOfSync = false;
                    }
                    // Strict comparison keeps the lowest slot index on equal timestamps.
                    if (minPts > headPts) {
                        minPts = headPts;
                        minTrack = index;
                    }
                }
            }

            // No head in any slot, which can only happen while flushing, since an empty queue
            // returns early otherwise.
            if (minTrack < 0) {
                break;
            }

            if (!isFlushing && !outOfSync) {
                break;
            }

            headHolder = trackQueues[minTrack].poll();

            muxer.writeSampleData(trackIndexes[minTrack], headHolder.buffer, headHolder.info);

            // Release the buffer afterwards because we don't need them anymore
            pool.recycle(headHolder);
        }
    }

    /** Reset muxing state and clear the track queues. */
    public final void reset() {
        totalSamples = 0;
        trackIndexMap.clear();
        for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
            trackIndexes[trackIndex] = 0;

            SortedSampleBufferQueue queue = trackQueues[trackIndex];
            queue.queue.clear();
            queue.totalBytes = 0;
        }
    }

    private static final long ONE_SECOND_US = TimeUnit.SECONDS.toMicros(1);
}
