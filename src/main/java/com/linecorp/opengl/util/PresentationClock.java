/*
 * Stopwatch-style clock built on System.nanoTime that can be paused, resumed and set to an
 * arbitrary elapsed time.
 */
package com.linecorp.opengl.util;

/**
 * While running is true, getNanos follows System.nanoTime; otherwise it returns the frozen
 * elapsedNanos.
 */
public class PresentationClock {

    protected long startNanos;
    protected long elapsedNanos;
    protected boolean running;

    public void start() {
        if (running) {
            return;
        }

        // Resuming back-dates startNanos by the frozen elapsed time, so time continues from where
        // pause left it instead of jumping.
        setTime(elapsedNanos);
        running = true;
    }

    public void pause() {
        if (!running) {
            return;
        }

        elapsedNanos = System.nanoTime() - startNanos;
        running = false;
    }

    public long getNanos() {
        if (running) {
            elapsedNanos = System.nanoTime() - startNanos;
        }

        return elapsedNanos;
    }

    /**
     * Works in both states: while running, later reads continue from the new value; for example,
     * after setTime(5_000_000) a read 1 ms later gives about 6_000_000.
     */
    public final void setTime(final long elapsedTimeNanos) {
        this.elapsedNanos = elapsedTimeNanos;
        startNanos = System.nanoTime() - elapsedTimeNanos;
    }

    public long getMicros() {
        return getNanos() / 1000L;
    }

    /**
     * Sets the time to zero without changing whether the clock is running.
     */
    public final void reset() {
        setTime(0L);
    }
}
