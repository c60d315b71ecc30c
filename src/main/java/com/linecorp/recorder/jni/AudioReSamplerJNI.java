/*
 * Exposes a native audio resampler as static native methods that all take a long handle. The
 * static block loads the "mm" library when the class is first initialized, so the native methods
 * resolve before any of them runs.
 */
package com.linecorp.recorder.jni;

import java.nio.ByteBuffer;

public class AudioReSamplerJNI {
  static {
    System.loadLibrary("mm");
  }

  public static native long newInstance();

  public static native int initialize(long handle, int sampleRate, int channelCount);

  public static native void release(long handle);

  public static native int process(long handle, double ratio, boolean last, ByteBuffer src, int srcOffset, int srcLength, ByteBuffer dst, int dstOffset, int dstLength);

  public static native long getConsumedNumOfBytes(long handle);

  public static native long getGeneratedNumOfBytes(long handle);

  public static native String getErrorMessage(long handle);
}
