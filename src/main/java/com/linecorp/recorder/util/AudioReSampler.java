/*
 * Owns one native resampler handle, created through AudioReSamplerJNI on construction and released
 * in finalize, and lists converter types with int values 0 to 4.
 */
package com.linecorp.recorder.util;

import com.linecorp.recorder.jni.AudioReSamplerJNI;

public class AudioReSampler {

    public final long nativeHandle;

    public AudioReSampler() {
        nativeHandle = AudioReSamplerJNI.newInstance();
    }

    public enum ConverterType {
        SRC_SINC_BEST_QUALITY(0),
        SRC_SINC_MEDIUM_QUALITY(1),
        SRC_SINC_FASTEST(2),
        SRC_ZERO_ORDER_HOLD(3),
        SRC_LINEAR(4);

        public final int value;

        ConverterType(int value) {
            this.value = value;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The handle is released only when garbage collection finalizes this object.
        AudioReSamplerJNI.release(nativeHandle);

        super.finalize();
    }
}
