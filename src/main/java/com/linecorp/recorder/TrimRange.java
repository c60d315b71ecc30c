/*
 * Holds an immutable trim window in microseconds and a Mode, and turns the Mode into a
 * MediaExtractor seek flag.
 */
package com.linecorp.recorder;

import android.media.MediaExtractor;

public class TrimRange {

    public enum Mode {
        /**
         * Sync point is previous I-Frame
         */
        PREVIOUS_SYNC,
        /**
         * Sync point is next I-Frame
         */
        NEXT_SYNC,
        /**
         * Sync point is closest I-Frame
         */
        CLOSEST_SYNC,
        /**
         * EXACT has no seek flag of its own, so getSyncMode maps it to SEEK_TO_PREVIOUS_SYNC.
         */
        EXACT
    }

    public final long startTimeUs;
    public final long endTimeUs;
    public final Mode mode;

    public TrimRange(long startTimeUs, long endTimeUs, Mode mode) {
        this.startTimeUs = startTimeUs;
        this.endTimeUs = endTimeUs;
        this.mode = mode;
    }

    /**
     * PREVIOUS_SYNC, NEXT_SYNC and CLOSEST_SYNC map to their MediaExtractor flags, and any other
     * mode falls to the default branch.
     */
    public final int getSyncMode() {
        switch (mode) {
            case PREVIOUS_SYNC:
                return MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
            case NEXT_SYNC:
                return MediaExtractor.SEEK_TO_NEXT_SYNC;
            case CLOSEST_SYNC:
                return MediaExtractor.SEEK_TO_CLOSEST_SYNC;
            default:
                return MediaExtractor.SEEK_TO_PREVIOUS_SYNC;
        }
    }
}
