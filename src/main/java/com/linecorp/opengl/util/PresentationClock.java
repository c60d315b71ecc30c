package com.linecorp.opengl.util;

/**
 * While paused is true, getNanos follows System.nanoTime; otherwise it returns the frozen
 * elapsedNanos.
 */
public class PresentationClock {

    protected long startNanos;
    protected long elapsedNanos;
    protected boolean paused;

    public void start() {
        if (paused) {
            return;
        }

        // Rebasing startNanos on elapsedNanos continues from the stored time rather than from
        // zero.
        setTime(elapsedNanos);
        paused = true;
    }

    public void pause() {
        if (!paused) {
            return;
        }

        elapsedNanos = System.nanoTime() - startNanos;
        paused = false;
    }

    public long getNanos() {
        if (paused) {
            elapsedNanos = System.nanoTime() - startNanos;
        }

        return elapsedNanos;
    }

    /**
     * Works in either state; a frozen clock just stores the new value.
     */
    public final void setTime(final long elapsedTimeNanos) {
        this.elapsedNanos = elapsedTimeNanos;
        startNanos = System.nanoTime() - elapsedTimeNanos;
    }

    public long getMicros() {
        return getNanos() / 1000L;
    }

    public final void reset() {
        setTime(0L);
    }
}
