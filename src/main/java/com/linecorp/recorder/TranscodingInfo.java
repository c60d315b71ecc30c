/*
 * Settings for one transcode from an input path to an output path: trimming, track selection, an
 * optional policy, force flags, and the video and audio adjustments in AdaptiveInfo.
 * shouldTranscode combines these into one yes-or-no decision. copy makes a new object with its own
 * AdaptiveInfo; the values inside are shared references.
 */
package com.linecorp.recorder;

import android.graphics.Rect;

import com.linecorp.opengl.filter.MediaFilter;
import com.linecorp.recorder.core.MediaTrackFormat;

public class TranscodingInfo implements Cloneable {
    final AdaptiveInfo adaptiveInfo;

    public final String inputPath;
    public final String outputPath;

    public TrimRange trimRange;
    public TransocodingPolicy policy;

    public TrackSelector trackSelector = new BasicTrackSelector();

    protected boolean forceReencode = false;
    protected boolean forceTranscode = false;
    /**
     * When set, this overrides every other rule in shouldTranscode.
     */
    protected Boolean transcodeOverride = null;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public TranscodingInfo(final String inPath, final String outPath) {
        inputPath = inPath;
        outputPath = outPath;
        adaptiveInfo = new AdaptiveInfo();
    }

    /**
     * Any video setting counts, as does an exact trim. For example, a trim range whose mode is
     * EXACT makes both this and the audio check true, while a trim of any other mode alone
     * triggers neither.
     */
    final boolean needsVideoProcessing() {
        return adaptiveInfo.videoFormat != null
                || adaptiveInfo.filter != null
                || adaptiveInfo.cropRect != null
                || adaptiveInfo.targetRect != null
                || adaptiveInfo.maxWidth > 0
                || adaptiveInfo.maxHeight > 0
                || forceReencode
                || trimRange != null && trimRange.mode == TrimRange.Mode.EXACT;
    }

    final boolean needsAudioProcessing() {
        return adaptiveInfo.audioFormat != null
                || trimRange != null && trimRange.mode == TrimRange.Mode.EXACT;
    }

    final boolean shouldTranscode() {
        if (transcodeOverride != null) {
            return transcodeOverride;
        }

        return forceTranscode || needsVideoProcessing() || needsAudioProcessing();
    }

    /**
     * The copy shares the formats, rectangles, filter, trim range, policy and selector with the
     * original, so mutating, for example, its cropRect also changes the original's.
     */
    protected final TranscodingInfo copy() {
        TranscodingInfo info = new TranscodingInfo(inputPath, outputPath);
        info.adaptiveInfo.maxWidth = adaptiveInfo.maxWidth;
        info.adaptiveInfo.maxHeight = adaptiveInfo.maxHeight;
        info.adaptiveInfo.videoFormat = adaptiveInfo.videoFormat;
        info.adaptiveInfo.audioFormat = adaptiveInfo.audioFormat;
        info.adaptiveInfo.cropRect = adaptiveInfo.cropRect;
        info.adaptiveInfo.targetRect = adaptiveInfo.targetRect;
        info.adaptiveInfo.filter = adaptiveInfo.filter;
        info.trimRange = trimRange;
        info.policy = policy;
        info.trackSelector = trackSelector;
        info.forceReencode = forceReencode;
        info.forceTranscode = forceTranscode;
        info.transcodeOverride = transcodeOverride;

        return info;
    }

    /**
     * Public fields, so a policy or caller can set them directly.
     */
    public static class AdaptiveInfo {
        // Video
        public MediaTrackFormat videoFormat;
        public Rect cropRect;
        public Rect targetRect;
        public MediaFilter filter;

        // Audio
        public MediaTrackFormat audioFormat;

        /**
         * A positive value sets a size limit; the default -1 counts as no limit in
         * needsVideoProcessing.
         */
        public int maxWidth = -1;
        public int maxHeight = -1;
    }

    public interface TrackSelector {
        boolean accepts(MediaTrackFormat format);
    }

    public static class BasicTrackSelector implements TrackSelector {
        public boolean acceptAudio = true;
        boolean acceptVideo = true;
        boolean acceptOther = false;

        @Override
        public final boolean accepts(MediaTrackFormat format) {
            // Video is checked first, so a format reporting both video and audio follows
            // acceptVideo. By default audio and video are accepted and all other tracks rejected.
            if (format.isVideo()) {
                return acceptVideo;
            }

            if (format.isAudio()) {
                return acceptAudio;
            }

            return acceptOther;
        }
    }

    /**
     * Callback that receives every track format and an AdaptiveInfo whose public fields it can
     * change.
     */
    public interface TransocodingPolicy {
        void apply(MediaTrackFormat[] tracks, AdaptiveInfo adaptiveInfo);
    }
}
