/*
 * Picks an H.264 profile and level that the first AVC encoder found can use for a target bit rate
 * and frame size. The encoder's profile-level pairs for the listed AVC profiles go into a priority
 * queue ordered by profile constant and then level, both ascending, and are taken out in that
 * order. Each pair is checked against a per-level table of bit rate and macroblock limits, with
 * the bit rate scaled by a per-profile factor, and the first pair within both limits is returned.
 * null comes back when no AVC encoder exists or no pair fits.
 */
package com.linecorp.recorder.util;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class MediaCodecProfileUtil {

    /**
     * Rows from AVCLevel1 up to AVCLevel51, filled once in the static block.
     */
    private static final List<H264Property> h264Properties;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static MediaCodecInfo.CodecProfileLevel findSupportedProfileLevel(int targetBitRate, final int targetFrameSize) {
        int nCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo mci = null;
        // Stops at the first encoder in MediaCodecList order that lists video/avc; only that
        // codec's capabilities are considered afterwards.
        OUT_CODEC: for (int nIndex = 0; nIndex < nCodecs; nIndex++) {
            MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(nIndex);
            if (!mediaCodecInfo.isEncoder()) continue;
            String[] types = mediaCodecInfo.getSupportedTypes();
            for (int nTypeIndex = 0; nTypeIndex < types.length; nTypeIndex++) {
                if (types[nTypeIndex].equalsIgnoreCase("video/avc")) {
                    mci = mediaCodecInfo;
                    break OUT_CODEC;
                }
            }
        }

        // Without an AVC encoder there is nothing to check.
        if (mci == null) return null;
        MediaCodecInfo.CodecCapabilities codecCapabilities = mci.getCapabilitiesForType("video/avc");
        // 20 is only the initial capacity; the queue grows as needed.
        Queue<MediaCodecInfo.CodecProfileLevel> profiles = new PriorityQueue<>(20, new ProfileLevelComparator());
        for (int i = 0; i < codecCapabilities.profileLevels.length; i++) {
            MediaCodecInfo.CodecProfileLevel profileLevel = codecCapabilities.profileLevels[i];
            // Pairs whose profile is not one of these seven are skipped and can never be returned.
            if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline ||
                    profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileExtended ||
                    profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain ||
                    profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh ||
                    profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10 ||
                    profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422 ||
                    profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) {
                profiles.add(profileLevel);
            }
        }

        MediaCodecInfo.CodecProfileLevel profileLevel = profiles.poll();
        while (profileLevel != null) {
            int profile = profileLevel.profile;
            H264Property h264Property = findPropertyByLevel(profileLevel.level);

            // Baseline and any profile not listed below keep factor 1.
            float factor = 1;
            if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422) {
                factor = 4;
            } else if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain) {
                factor = 1;
            } else if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                factor = 1.25f;
            } else if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10) {
                factor = 3;
            } else if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileExtended) {
                factor = 1;
            } else if (profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444) {
                factor = 4;
            }

            // Example: High at AVCLevel2 allows 2000000 * 1.25 = 2500000, so a 3000000 target
            // skips it; High at AVCLevel21 allows 5000000 and is chosen if targetFrameSize is at
            // most 202752.
            int maxBitRate = (int)(h264Property.bitRate * factor);
            // Looks up the same level again, so this row is the same one h264Property holds.
            int maxFrameSize = findPropertyByLevel(profileLevel.level).maxMacroblocks;

            // Both limits are inclusive, and the first pair in queue order that passes wins, so
            // every level of a smaller profile constant is tried before any pair of a larger one.
            if (targetBitRate <= maxBitRate && targetFrameSize <= maxFrameSize) {
                break;
            }

            profileLevel = profiles.poll();
        }

        // Once the queue is exhausted poll returns null, so a failed search returns null.
        return profileLevel;
    }

    /**
     * Linear search of the table by level constant; a level not in the table falls back to the
     * last row, the AVCLevel51 limits.
     */
    private static H264Property findPropertyByLevel(int level) {
        int nSize = h264Properties.size();
        for (int i = 0; i < nSize; i++) {
            H264Property h264Property = h264Properties.get(i);
            if (h264Property.level == level) return h264Property;
        }
        return h264Properties.get(nSize - 1);
    }

    static {
        h264Properties = new ArrayList<>();

        h264Properties.add(new H264Property(64000, 25344, MediaCodecInfo.CodecProfileLevel.AVCLevel1));
        h264Properties.add(new H264Property(128000, 25344, MediaCodecInfo.CodecProfileLevel.AVCLevel1b));
        h264Properties.add(new H264Property(192000, 101376, MediaCodecInfo.CodecProfileLevel.AVCLevel11));
        h264Properties.add(new H264Property(384000, 101376, MediaCodecInfo.CodecProfileLevel.AVCLevel12));
        h264Properties.add(new H264Property(768000, 101376, MediaCodecInfo.CodecProfileLevel.AVCLevel13));
        h264Properties.add(new H264Property(2000000, 101376, MediaCodecInfo.CodecProfileLevel.AVCLevel2));
        h264Properties.add(new H264Property(4000000, 202752, MediaCodecInfo.CodecProfileLevel.AVCLevel21));
        h264Properties.add(new H264Property(4000000, 414720, MediaCodecInfo.CodecProfileLevel.AVCLevel22));
        h264Properties.add(new H264Property(10000000, 414720, MediaCodecInfo.CodecProfileLevel.AVCLevel3));
        h264Properties.add(new H264Property(14000000, 921600, MediaCodecInfo.CodecProfileLevel.AVCLevel31));
        h264Properties.add(new H264Property(20000000, 1310720, MediaCodecInfo.CodecProfileLevel.AVCLevel32));
        h264Properties.add(new H264Property(20000000, 2097152, MediaCodecInfo.CodecProfileLevel.AVCLevel4));
        h264Properties.add(new H264Property(50000000, 2097152, MediaCodecInfo.CodecProfileLevel.AVCLevel41));
        h264Properties.add(new H264Property(50000000, 2228224, MediaCodecInfo.CodecProfileLevel.AVCLevel42));
        h264Properties.add(new H264Property(135000000, 5652480, MediaCodecInfo.CodecProfileLevel.AVCLevel5));
        h264Properties.add(new H264Property(240000000, 9437184, MediaCodecInfo.CodecProfileLevel.AVCLevel51));
    }

    /**
     * One table row: a level constant with its base bit rate and macroblock limit.
     */
    static class H264Property {
        final int bitRate;
        final int maxMacroblocks;
        private final int level;

        public H264Property(int bitRate, int maxMacroblocks, int level) {
            this.bitRate = bitRate;
            this.maxMacroblocks = maxMacroblocks;
            this.level = level;
        }
    }

    /**
     * Orders by profile constant, then by level constant, smaller first; equal pairs compare as 0.
     */
    static class ProfileLevelComparator implements Comparator {

        @Override
        public int compare(Object v1, Object v2) {
            MediaCodecInfo.CodecProfileLevel o1 = (MediaCodecInfo.CodecProfileLevel)v1;
            MediaCodecInfo.CodecProfileLevel o2 = (MediaCodecInfo.CodecProfileLevel)v2;

            if (o1.profile < o2.profile) {
                return -1;
            } else if (o1.profile > o2.profile) {
                return 1;
            }

            if (o1.level < o2.level) {
                return -1;
            } else if (o1.level > o2.level) {
                return 1;
            }

            return 0;
        }
    }
}
