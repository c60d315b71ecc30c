/*
 * Sets up MaxLimitPolicy with a 960x540 box, 24 fps and 1.2 Mbit/s video, and 96 kbit/s stereo
 * audio at 44.1 kHz.
 */
package com.linecorp.recorder.policy;

public class HighLimitPolicy extends MaxLimitPolicy {
  public HighLimitPolicy() {
    super(960, 540);
    this.frameRate = 24;
    this.maxBitrate = 1200 * 1000;
    this.frameRate = 24;
    this.audioBitrate = 96000;
    this.sampleRate = 44100;
    this.channelCount = 2;
  }
}
