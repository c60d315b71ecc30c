/*
 * Decides, call by call, whether a frame should be drawn so that drawing keeps to a target rate.
 * The caller passes a timestamp on every frame to shouldDraw. Lag builds up when calls come faster
 * than the target interval, and a frame is skipped once the lag exceeds one interval. reset puts
 * the limiter back to its first-call state.
 */
package com.linecorp.opengl.util;

public class FpsLimiter {

    private static float windowSeconds = 1f;

    private float frameIntervalMicros;
    private float windowMicros;

    private long lastTimeNanos;
    private boolean started;
    private float lag;

    private float windowElapsed;

    private long callCount;
    private float callFps;

    private long renderedCount;
    private float renderedFps;

    public FpsLimiter() {
        windowMicros = windowSeconds * 1_000_000;
        // With this interval and no setFps call, lag starts near the float maximum and then
        // becomes infinite, so every call draws.
        frameIntervalMicros = Float.MAX_VALUE;
    }

    public final void reset() {
        callCount = 0;
        callFps = 0;

        lastTimeNanos = 0;
        started = false;

        windowElapsed = 0f;
        renderedFps = 0f;
        renderedCount = 0;

        lag = 0f;
    }

    public final void setFps(final float fps) {
        frameIntervalMicros = 1_000_000 / fps;
    }

    public final boolean shouldDraw(final long currentTimeNanos) {
        ++callCount;

        // The first call after construction or reset only records the timestamp and always draws.
        if (!started) {
            lastTimeNanos = currentTimeNanos;
            started = true;
            return true;
        }

        final long elapsed = currentTimeNanos - lastTimeNanos;

        boolean result = false;
        // Skip the frame while the accumulated lag is still more than one frame interval ahead
        lag += frameIntervalMicros - elapsed;
        // Example with interval 100 and calls 50 apart: lag goes 50 (draw), 100 (draw), 150 (skip,
        // back to 50), 100 (draw), so every other frame is drawn from then on. If calls come
        // slower than the interval, lag goes negative and every call draws.
        if (Float.isInfinite(lag) || !(lag > frameIntervalMicros)) {
            ++renderedCount;
            result = true;
        } else {
            lag -= frameIntervalMicros;
        }

        windowElapsed += elapsed;
        if (windowElapsed > windowMicros) {
            callFps = callCount * 1_000_000f / windowElapsed;
            renderedFps = renderedCount * 1_000_000f / windowElapsed;
            callCount = 0;
            renderedCount = 0;
            // The overshoot is carried over instead of zeroed, so the next window starts from the
            // excess.
            windowElapsed -= windowMicros;
        }

        lastTimeNanos = currentTimeNanos;

        return result;
    }
}
