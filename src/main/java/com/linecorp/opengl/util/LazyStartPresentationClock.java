/*
 * A presentation clock whose start is deferred until the time is first read. start only marks a
 * pending start. The first getNanos or getMicros call returns the still-frozen time and then
 * starts the clock, so running time counts from that first read. pause cancels a pending start.
 */
package com.linecorp.opengl.util;

public class LazyStartPresentationClock extends PresentationClock {

    boolean pendingStart;

    @Override
    public final void start() {
        pendingStart = true;
    }

    @Override
    public final void pause() {
        pendingStart = false;
        super.pause();
    }

    @Override
    public final long getNanos() {
        if (pendingStart) {
            long nanos = super.getNanos();
            pendingStart = false;
            super.start();
            return nanos;
        } else {
            return super.getNanos();
        }
    }

    @Override
    public final long getMicros() {
        if (pendingStart) {
            long micros = super.getMicros();
            pendingStart = false;
            super.start();
            return micros;
        } else {
            return super.getMicros();
        }
    }

    public final long peekMicros() {
        // Calls the base getNanos directly, so reading the time here never triggers the pending
        // start.
        return super.getNanos() / 1000L;
    }
}
