package com.linecorp.trackingservice.android.util;

/**
 * Delays for retrying a failed delivery: each call doubles the delay, up to maxDelay. The caller
 * resets currentDelay to initialDelay after a success.
 */
public class ExponentialBackoffCounter {
    public final long initialDelay;
    public final long maxDelay;
    public long currentDelay;

    public ExponentialBackoffCounter() {
        this(1000L, 60 * 1000L);
    }

    public ExponentialBackoffCounter(long initialDelay, long maxDelay) {
        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
        this.currentDelay = initialDelay;
    }

    public long nextDelay() {
        long delay = currentDelay;
        currentDelay = Math.min(maxDelay, currentDelay * 2);
        return delay;
    }
}
