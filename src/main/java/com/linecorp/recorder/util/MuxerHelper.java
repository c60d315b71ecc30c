/*
 * Wraps a MediaMuxer that writes an MPEG-4 file, together with the bookkeeping kept around it:
 * track index lists and maps, per-track end-of-stream flags and times, a duration limit and a
 * sample queue built with the given size and duration caps. stop finishes and releases the file.
 */
package com.linecorp.recorder.util;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.SparseArray;

import com.linecorp.recorder.core.MediaTrack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MuxerHelper {

    public boolean started;
    private boolean finished;

    public List<Integer> trackIndices = new ArrayList<>();
    public SparseArray<Integer> trackMap = new SparseArray<>();
    public SparseArray<Boolean> trackEos = new SparseArray<>();
    public Map<MediaTrack, Long> trackTimes = new HashMap<>();

    public final MediaMuxer muxer;
    public final int maxTracks;

    public long maxDuration = Long.MAX_VALUE;
    public boolean stopRequested = false;

    public SampleBufferQueueForMuxer sampleQueue;

    public MuxerHelper(String fileName, int tracks, long maxQueuedDataSize, long maxQueuedDurationUs, long durationUs) throws IOException {
        muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        maxTracks = tracks;
        sampleQueue = new SampleBufferQueueForMuxer(tracks, maxQueuedDataSize, maxQueuedDurationUs);
        maxDuration = durationUs;
    }

    /**
     * Counts every trackEos entry, whatever its value, so the limit is reached once maxTracks
     * tracks have an entry.
     */
    public final boolean isTrackLimitReached() {
        return trackEos.size() >= maxTracks;
    }

    public final void stop() {
        if (started) {
            // Runs before the end-of-stream markers, so whatever the queue writes here comes
            // before them.
            sampleQueue.writeSamples(muxer, true);

            // One direct byte serves every marker; each marker sample has offset 0, size 0 and
            // time 0.
            ByteBuffer tempDummyBuffer = ByteBuffer.allocateDirect(1);
            for (Integer trackIndex : trackIndices) {
                Boolean isTrackEos = trackEos.get(trackIndex);
                if (isTrackEos == null || !isTrackEos) {
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    muxer.writeSampleData(trackIndex, tempDummyBuffer, info);
                }
            }
        }

        // Released even when never started; trackIndices, trackEos and trackTimes are left as they
        // are.
        muxer.release();
        sampleQueue.reset();
        trackMap.clear();

        started = false;
        finished = true;
    }
}
