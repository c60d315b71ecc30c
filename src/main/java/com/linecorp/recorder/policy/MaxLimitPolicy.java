/*
 * Caps each video and audio track format to the limits in its fields and stores the capped copy in
 * the adaptive info. Later tracks of the same kind overwrite earlier ones. The constructor fixes
 * the video box, and subclasses set the other limits through the package-private fields. Each
 * video copy is fitted into the box after the box's orientation is matched to the video's. Its
 * width and height are then swapped for a 90 or 270 rotation, and the rotation is cleared.
 */
package com.linecorp.recorder.policy;

import com.linecorp.recorder.TranscodingInfo;
import com.linecorp.recorder.core.MediaTrackFormat;

public class MaxLimitPolicy implements TranscodingInfo.TransocodingPolicy {

  private String videoMimeType = "video/avc";

  private int maxWidth = 960;
  private int maxHeight = 540;

  int frameRate = 24;
  int maxBitrate = 1200 * 1000;

  private String audioMimeType = "audio/mp4a-latm";
  int audioBitrate = 96000;
  int sampleRate = 44100;
  int channelCount = 2;

  public MaxLimitPolicy(int maxWidth, int maxHeight) {
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
  }

  @Override
  public final void apply(MediaTrackFormat[] trackFormats, TranscodingInfo.AdaptiveInfo adaptiveInfo) {
    for (int i = 0; i < trackFormats.length; i++) {
      MediaTrackFormat format = trackFormats[i];
      if (format.isVideo()) {
        MediaTrackFormat result = MediaTrackFormat.copyOf(format);
        result.setMimeType(videoMimeType);

        // Frame rate and bitrate are only lowered to the limit, never raised.
        if (format.mandatoryValues.frameRate > frameRate) {
          result.setFrameRate(frameRate);
        }
        if (format.mandatoryValues.bitRate > maxBitrate) {
          result.withBitrate(maxBitrate);
        }

        // RESIZE + ROTATE
        final float width = format.mandatoryValues.width;
        final float height = format.mandatoryValues.height;
        float maxWidth = this.maxWidth;
        float maxHeight = this.maxHeight;
        float videoRatio = width / height;
        float maxRatio = maxWidth / maxHeight;

        // Swaps the box when the video and the box differ in orientation. For example, a 540x960
        // video against a 960x540 box gets a 540x960 box with maxRatio 0.5625. A ratio of exactly
        // 1 on either side never swaps.
        if ((videoRatio > 1.0f && maxRatio < 1.0f) || (videoRatio < 1.0f && maxRatio > 1.0f)) {
          maxRatio = maxHeight;
          maxHeight = maxWidth;
          maxWidth = maxRatio;
          maxRatio = maxWidth / maxHeight;
        }

        int[] resultSize = new int[2];
        // A video that fits keeps its size. Otherwise the side that overflows relatively more is
        // pinned to the box, rounding to nearest. For example, 1280x720 into 640x480: 1.778 >
        // 1.333, so the result is 640 by (int)(360+0.5), which is 640x360.
        if (width <= maxWidth && height <= maxHeight) {
          resultSize[0] = (int) width;
          resultSize[1] = (int) height;
        } else if (videoRatio > maxRatio) {
          resultSize[0] = (int) (maxWidth + 0.5f);
          resultSize[1] = (int) ((maxWidth / videoRatio) + 0.5f);
        } else {
          resultSize[0] = (int) ((maxHeight * videoRatio) + 0.5f);
          resultSize[1] = (int) (maxHeight + 0.5f);
        }
        result.setWidth(resultSize[0]);
        result.setHeight(resultSize[1]);

        // The fit above uses the stored width and height, so a 90 or 270 rotation swaps the fitted
        // sides before the rotation is set to 0.
        if(result.mandatoryValues.rotation == 90 || result.mandatoryValues.rotation == 270) {
          int temp = result.mandatoryValues.width;
          result.setWidth(result.mandatoryValues.height);
          result.setHeight(temp);
        }
        result.setRotation(0);
        adaptiveInfo.videoFormat = result;
      } else if (format.isAudio()) {
        MediaTrackFormat result = MediaTrackFormat.copyOf(format);
        result.setMimeType(audioMimeType);
        // Audio limits also only lower bitrate, sample rate and channel count, never raise them.
        if (format.mandatoryValues.bitRate > audioBitrate) {
          result.setBitrate(audioBitrate);
        }
        if (format.mandatoryValues.sampleRate > sampleRate) {
          result.setSampleRate(sampleRate);
        }
        if (format.mandatoryValues.channelCount > channelCount) {
          result.setChannelCount(channelCount);
        }
        adaptiveInfo.audioFormat = result;
      }
    }
  }
}
