/*
 * Wraps a MediaFormat together with a MandatoryValues record parsed from it, filling absent or
 * invalid entries with fixed defaults. For video these are 540x960, 1,500,000 bit/s, 24 fps, key
 * frame interval 1, surface color format and rotation 0. For audio they are 96,000 bit/s, AAC LC,
 * 1 channel and 48,000 Hz. Setters change only the MandatoryValues and never the wrapped format,
 * so their effect appears through createMediaFormat, toMediaFormatWithProfile, copyOf and the
 * video branch of toMediaFormat.
 */
package com.linecorp.recorder.core;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import com.linecorp.recorder.util.MediaCodecProfileUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaTrackFormat {

    /**
     * Only width and height are set on the created format, so every other parsed video value takes
     * its readIntOr default.
     */
    public static MediaTrackFormat createDefaultVideo() {
        final MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 540, 960);
        final MandatoryValues mandatoryValues = createMandatoryValues(mediaFormat);

        return new MediaTrackFormat(mediaFormat, mandatoryValues);
    }

    public static MediaTrackFormat createDefaultAudio() {
        // AAC at 48,000 Hz with one channel; bitrate and profile come from the readIntOr defaults.
        final MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1);
        final MandatoryValues mandatoryValues = createMandatoryValues(mediaFormat);

        return new MediaTrackFormat(mediaFormat, mandatoryValues);
    }

    public static MediaTrackFormat fromMediaFormat(MediaFormat mediaFormat) {
        final MandatoryValues mandatoryValues = createMandatoryValues(mediaFormat);
        return new MediaTrackFormat(mediaFormat, mandatoryValues);
    }

    /**
     * Keys missing from mediaFormat take the default format's values. Keys that are present keep
     * their parsed values, even when readIntOr already replaced a non-positive value with its own
     * default. For example, a video format with bit-rate 0 ends up with 1,500,000, while one
     * without the key takes defaultFormat's bitRate.
     */
    public static MediaTrackFormat mergeDefaults(MediaFormat mediaFormat, MediaTrackFormat defaultFormat) {

        final MandatoryValues mandatoryValues = createMandatoryValues(mediaFormat);
        final MediaTrackFormat mediaTrackFormat = new MediaTrackFormat(mediaFormat, mandatoryValues);

        if (mediaTrackFormat.isVideo()) {
            if (!mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                mediaTrackFormat.setWidth(defaultFormat.mandatoryValues.width);
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                mediaTrackFormat.setHeight(defaultFormat.mandatoryValues.height);
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                mediaTrackFormat.withBitrate(defaultFormat.mandatoryValues.bitRate);
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                mediaTrackFormat.setFrameRate(defaultFormat.mandatoryValues.frameRate);
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                mediaTrackFormat.mandatoryValues.keyFrameInterval = defaultFormat.mandatoryValues.keyFrameInterval;
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                mediaTrackFormat.mandatoryValues.colorFormat = defaultFormat.mandatoryValues.colorFormat;
            }

            // Always use expected rotation.
            mediaTrackFormat.setRotation(defaultFormat.mandatoryValues.rotation);
        } else if (mediaTrackFormat.isAudio()) {
            if (!mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                mediaTrackFormat.setBitrate(defaultFormat.mandatoryValues.bitRate);
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                mediaTrackFormat.mandatoryValues.audioCodecProfile = defaultFormat.mandatoryValues.audioCodecProfile;
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                mediaTrackFormat.setChannelCount(defaultFormat.mandatoryValues.channelCount);
            }
            if (!mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                mediaTrackFormat.setSampleRate(defaultFormat.mandatoryValues.sampleRate);
            }
        }

        return mediaTrackFormat;
    }

    /**
     * The new MediaFormat is rebuilt from the copied values, so keys those values do not hold,
     * such as csd buffers, duration or rotation, are not carried over.
     */
    public static MediaTrackFormat copyOf(MediaTrackFormat mediaTrackFormat) {
        final MandatoryValues mandatoryValues = mediaTrackFormat.mandatoryValues.copy();
        final MediaFormat mediaFormat = createMediaFormat(mandatoryValues);
        return new MediaTrackFormat(mediaFormat, mandatoryValues);
    }

    /**
     * The format given at creation; setters never update it.
     */
    public final MediaFormat mediaFormat;

    public final MandatoryValues mandatoryValues;

    private MediaTrackFormat(MediaFormat mediaFormat, MandatoryValues mandatoryValues) {
        this.mediaFormat = mediaFormat;
        this.mandatoryValues = mandatoryValues;
    }

    /**
     * For video, builds a new format from the mime type, width and height held in mandatoryValues,
     * plus max input size, max width and height, duration and codec-specific data copied from the
     * wrapped format. Bitrate and frame rate are left out. For non-video tracks, the wrapped
     * format is returned unchanged, so setter changes do not appear in it.
     */
    public final MediaFormat toMediaFormat() {
        if (isVideo()) {
            // Build a fresh format that carries only the needed keys.
            final MediaFormat mediaFormat = new MediaFormat();

            mediaFormat.setString(MediaFormat.KEY_MIME, mandatoryValues.mimeType);
            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, mandatoryValues.width);
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, mandatoryValues.height);

            // These limits come from the wrapped format rather than mandatoryValues, so they keep
            // their parsed values even after setWidth or setHeight.
            if (this.mediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, this.mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            }
            if (this.mediaFormat.containsKey(MediaFormat.KEY_MAX_WIDTH)) {
                mediaFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, this.mediaFormat.getInteger(MediaFormat.KEY_MAX_WIDTH));
            }
            if (this.mediaFormat.containsKey(MediaFormat.KEY_MAX_HEIGHT)) {
                mediaFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, this.mediaFormat.getInteger(MediaFormat.KEY_MAX_HEIGHT));
            }
            if (this.mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                mediaFormat.setLong(MediaFormat.KEY_DURATION, this.mediaFormat.getLong(MediaFormat.KEY_DURATION));
            }

            // Copies csd-0, csd-1 and so on up to the first missing index. With csd-0 and csd-1
            // present and csd-2 absent, two buffers are copied.
            for (int i = 0; this.mediaFormat.containsKey("csd-" + i); i++) {
                final ByteBuffer original = this.mediaFormat.getByteBuffer("csd-" + i);

                final int position = original.position();
                final int limit = original.limit();

                final ByteBuffer clone;
                if (original.isDirect()) {
                    clone = ByteBuffer.allocateDirect(original.capacity());
                } else {
                    clone = ByteBuffer.allocate(original.capacity());
                }

                clone.order(original.order());
                // put() consumes the original's remaining bytes, so its position and limit are
                // restored below. flip() then makes the clone span exactly those bytes.
                clone.put(original);
                ((Buffer) clone).flip();

                ((Buffer) original).position(position);
                ((Buffer) original).limit(limit);

                mediaFormat.setByteBuffer("csd-" + i, clone);
            }

            return mediaFormat;
        } else {
            return mediaFormat;
        }
    }

    /**
     * Builds the format from mandatoryValues. For AVC video on SDK levels strictly above LOLLIPOP,
     * it also adds the profile chosen for the bitrate and pixel count; for example, 540x960 gives
     * 518,400 pixels.
     */
    public final MediaFormat toMediaFormatWithProfile() {
        final MediaFormat mediaFormat = createMediaFormat(mandatoryValues);

        final String mimeType = mandatoryValues.mimeType;

        if (Build.VERSION_CODES.LOLLIPOP < Build.VERSION.SDK_INT && isVideo() && MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType)) {

            final int pixels = mandatoryValues.width * mandatoryValues.height;
            final int videoProfile = MediaCodecProfileUtil.findSupportedProfileLevel(mandatoryValues.bitRate, pixels).profile;

            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, videoProfile);
        }

        return mediaFormat;
    }

    public final void setMimeType(String mimeType) {
        mandatoryValues.mimeType = mimeType;
    }

    /**
     * Classifies by mime type prefix; a null mime type is neither audio nor video.
     */
    public final boolean isAudio() {
        return mandatoryValues.mimeType != null && mandatoryValues.mimeType.startsWith("audio");
    }

    public final MediaTrackFormat setBitrate(int bitrate) {
        mandatoryValues.bitRate = bitrate;
        return this;
    }

    public final MediaTrackFormat setSampleRate(int sampleRate) {
        this.mandatoryValues.sampleRate = sampleRate;
        return this;
    }

    public final MediaTrackFormat setChannelCount(int channelCount) {
        this.mandatoryValues.channelCount = channelCount;
        return this;
    }

    public final boolean isVideo() {
        return mandatoryValues.mimeType != null && mandatoryValues.mimeType.startsWith("video");
    }

    public final MediaTrackFormat withBitrate(int bitrate) {
        mandatoryValues.bitRate = bitrate;
        return this;
    }

    public final MediaTrackFormat setWidth(int width) {
        this.mandatoryValues.width = width;
        return this;
    }

    public final MediaTrackFormat setHeight(int height) {
        mandatoryValues.height = height;
        return this;
    }

    public final MediaTrackFormat setFrameRate(int frameRate) {
        mandatoryValues.frameRate = frameRate;
        return this;
    }

    public final MediaTrackFormat setRotation(int rotation) {
        mandatoryValues.rotation = rotation;
        return this;
    }

    /**
     * Returns the height for quarter turns: a 540x960 track with rotation 90 has a display width
     * of 960.
     */
    public final int getDisplayWidth() {
        if (mandatoryValues.rotation == 90 || mandatoryValues.rotation == 270) {
            return mandatoryValues.height;
        } else {
            return mandatoryValues.width;
        }
    }

    /**
     * Requires a non-empty mime type. Video also needs positive size, bitrate, frame rate and key
     * frame interval, with rotation in {0, 90, 180, 270}. Audio needs positive channel count,
     * sample rate and bitrate. Any other mime type passes on the mime check alone.
     */
    public final boolean isValid() {
        if (TextUtils.isEmpty(mandatoryValues.mimeType)) {
            return false;
        }

        if (isVideo()) {
            if (mandatoryValues.width <= 0) {
                return false;
            }

            if (mandatoryValues.height <= 0) {
                return false;
            }

            if (mandatoryValues.bitRate <= 0) {
                return false;
            }

            if (mandatoryValues.frameRate <= 0) {
                return false;
            }

            if (mandatoryValues.rotation != 0
                    && mandatoryValues.rotation != 90
                    && mandatoryValues.rotation != 180
                    && mandatoryValues.rotation != 270) {
                return false;
            }

            if (mandatoryValues.keyFrameInterval <= 0) {
                return false;
            }
        }

        if (isAudio()) {
            if (mandatoryValues.channelCount <= 0) {
                return false;
            }

            if (mandatoryValues.sampleRate <= 0) {
                return false;
            }

            if (mandatoryValues.bitRate <= 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return "MediaFormat: " + mediaFormat.toString() + "\n" +
                "MandatoryValues: " + mandatoryValues;
    }

    /**
     * Reads the mime type and then, depending on its prefix, the audio or video keys; other mime
     * types leave every numeric value at 0. The mime key must be present, because startsWith is
     * called on its value.
     */
    private static MandatoryValues createMandatoryValues(MediaFormat mediaFormat) {
        final MandatoryValues mandatoryValues = new MandatoryValues();

        mandatoryValues.mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);

        if (mandatoryValues.mimeType.startsWith("audio")) {
            // Passing true also replaces non-positive values: a bit-rate of 0 becomes 96,000,
            // whereas a channel count of 0 is kept and later fails isValid.
            mandatoryValues.bitRate = readIntOr(mediaFormat, MediaFormat.KEY_BIT_RATE, 96000, true);
            mandatoryValues.audioCodecProfile = readIntOr(mediaFormat, MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC, false);
            mandatoryValues.channelCount = readIntOr(mediaFormat, MediaFormat.KEY_CHANNEL_COUNT, 1, false);
            mandatoryValues.sampleRate = readIntOr(mediaFormat, MediaFormat.KEY_SAMPLE_RATE, 48000, true);
        } else if (mandatoryValues.mimeType.startsWith("video")) {
            mandatoryValues.bitRate = readIntOr(mediaFormat, MediaFormat.KEY_BIT_RATE, 1500000, true);
            mandatoryValues.width = readIntOr(mediaFormat, MediaFormat.KEY_WIDTH, 540, false);
            mandatoryValues.height = readIntOr(mediaFormat, MediaFormat.KEY_HEIGHT, 960, false);
            mandatoryValues.frameRate = readIntOr(mediaFormat, MediaFormat.KEY_FRAME_RATE, 24, true);
            mandatoryValues.keyFrameInterval = readIntOr(mediaFormat, MediaFormat.KEY_I_FRAME_INTERVAL, 1, true);
            mandatoryValues.colorFormat = readIntOr(mediaFormat, MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface, false);
            mandatoryValues.rotation = readIntOr(mediaFormat, "rotation-degrees", 0, false);
        }

        return mandatoryValues;
    }

    /**
     * Writes the mime type and the audio or video values. Rotation is not written, so formats
     * built here carry rotation only in MandatoryValues.
     */
    public static MediaFormat createMediaFormat(MandatoryValues mandatoryValues) {
        final MediaFormat mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, mandatoryValues.mimeType);

        if (mandatoryValues.mimeType.startsWith("audio")) {
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mandatoryValues.bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, mandatoryValues.audioCodecProfile);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mandatoryValues.channelCount);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mandatoryValues.sampleRate);
        } else if (mandatoryValues.mimeType.startsWith("video")) {
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mandatoryValues.bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, mandatoryValues.width);
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, mandatoryValues.height);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mandatoryValues.frameRate);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mandatoryValues.keyFrameInterval);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mandatoryValues.colorFormat);
        }

        return mediaFormat;
    }

    /**
     * Returns defaultValue when the key is absent, or when nonZero is set and the stored value is
     * 0 or negative. For example, a frame rate of -1 with nonZero returns 24.
     */
    private static int readIntOr(MediaFormat mediaFormat, String key, int defaultValue, boolean nonZero) {
        if (!mediaFormat.containsKey(key)) {
            return defaultValue;
        }

        final int intValue = mediaFormat.getInteger(key);

        if (nonZero && intValue <= 0) {
            return defaultValue;
        }

        return intValue;
    }

    /**
     * A plain record of the values this class needs; the private constructor limits creation to
     * this class.
     */
    public static class MandatoryValues {
        public String mimeType;
        public int width;
        public int height;
        public int bitRate;
        public int frameRate;
        /**
         * Has no setter; mergeDefaults assigns it directly and createMediaFormat writes it out.
         */
        int keyFrameInterval;
        int colorFormat;
        public int rotation;
        int audioCodecProfile;
        public int channelCount;
        public int sampleRate;

        private MandatoryValues() {
        }

        /**
         * Returns copy() instead of calling Object.clone, so no CloneNotSupportedException can
         * arise.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return copy();
        }

        @Override
        public String toString() {
            return "MandatoryValues{" +
                    "mimeType='" + mimeType + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", bitRate=" + bitRate +
                    ", frameRate=" + frameRate +
                    ", keyFrameInterval=" + keyFrameInterval +
                    ", colorFormat=" + colorFormat +
                    ", rotation=" + rotation +
                    ", audioCodecProfile=" + audioCodecProfile +
                    ", channelCount=" + channelCount +
                    ", audioSampleRate=" + sampleRate +
                    '}';
        }

        /**
         * A field-by-field copy. Every field is a primitive or a String, so the copy shares
         * nothing mutable with the source.
         */
        protected final MandatoryValues copy() {
            final MandatoryValues mandatoryValues = new MandatoryValues();

            mandatoryValues.mimeType = this.mimeType;
            mandatoryValues.width = this.width;
            mandatoryValues.height = this.height;
            mandatoryValues.bitRate = this.bitRate;
            mandatoryValues.frameRate = this.frameRate;
            mandatoryValues.keyFrameInterval = this.keyFrameInterval;
            mandatoryValues.colorFormat = this.colorFormat;
            mandatoryValues.rotation = this.rotation;
            mandatoryValues.audioCodecProfile = this.audioCodecProfile;
            mandatoryValues.channelCount = this.channelCount;
            mandatoryValues.sampleRate = this.sampleRate;

            return mandatoryValues;
        }
    }
}
