/*
 * Maps a quality name, matched case-insensitively, to a transcoding policy. HIGH and LOW use their
 * limit policies, and ONLY_TRIM carries a null policy. A null, empty or unknown name falls back to
 * DEFAULT, which is HIGH.
 */
package com.linecorp.recorder.policy;

import android.text.TextUtils;

import com.linecorp.recorder.TranscodingInfo;

public enum VideoTranscodingQuality {
  HIGH("high", new HighLimitPolicy()),
  LOW("low", new LowLimitPolicy()),
  ONLY_TRIM("only_trim", null);

  public static final VideoTranscodingQuality DEFAULT = HIGH;

  private String qualityName;
  public TranscodingInfo.TransocodingPolicy policy;

  VideoTranscodingQuality(String name, TranscodingInfo.TransocodingPolicy policy) {
    this.qualityName = name;
    this.policy = policy;
  }

  public static VideoTranscodingQuality fromName(String name) {
    if (TextUtils.isEmpty(name)) {
      return DEFAULT;
    }
    for (VideoTranscodingQuality quality : VideoTranscodingQuality.class.getEnumConstants()) {
      if (quality.qualityName.equalsIgnoreCase(name)) {
        return quality;
      }
    }
    return DEFAULT;
  }
}
