/*
 * Sets up MaxLimitPolicy with a 640x480 box, 30 fps and 960 kbit/s video, and 96 kbit/s stereo
 * audio at 44.1 kHz.
 */
package com.linecorp.recorder.policy;

public class LowLimitPolicy extends MaxLimitPolicy {
  public LowLimitPolicy() {
    super(640, 480);
    this.frameRate = 30;
    this.maxBitrate = 960 * 1000;
    this.frameRate = 30;
    this.audioBitrate = 96000;
    this.sampleRate = 44100;
    this.channelCount = 2;
  }
}
