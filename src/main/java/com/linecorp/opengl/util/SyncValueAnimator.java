/*
 * Frame-driven animator base class. The caller runs start, then polls update once per frame. Each
 * update turns the time since start into a progress value from 0 to 1 and passes it to applyValue
 * together with the previous value. onStart and onFinish are called from within update, so all
 * three callbacks run on the thread that polls.
 */
package com.linecorp.opengl.util;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public abstract class SyncValueAnimator {

    public Interpolator interpolator;

    private long startTime = 0;
    private long duration = 1_000;
    private float lastValue;

    public boolean running;
    public boolean firstFrame;

    protected abstract void onStart();

    protected abstract void applyValue(final float value, final float previousValue);

    protected abstract void onFinish();

    public final void setDuration(final long millis) {
        duration = millis;
        // Durations of zero or less become 1 ms, so the later division never divides by zero.
        if (duration <= 0) {
            duration = 1;
        }
    }

    public final void start() {
        startTime = AnimationUtils.currentAnimationTimeMillis();
        running = true;
        firstFrame = true;
    }

    public final boolean update() {
        if (!running) {
            return running;
        }

        // onStart is called on the first update, not in start, and the previous value is reset to
        // 0 so the first applyValue gets 0 as its previous value.
        if (firstFrame) {
            lastValue = 0f;
            onStart();
            firstFrame = false;
        }

        float normalizedTime;
        long dt = AnimationUtils.currentAnimationTimeMillis() - startTime;
        boolean done = false;
        normalizedTime = dt / (float) duration;

        // Example with duration 1000: at dt 250 the progress is 0.25 before interpolation; once dt
        // exceeds 1000 it is exactly 1, the interpolator is skipped, onFinish runs and update
        // returns false. At dt equal to duration the animation is not yet done.
        if (dt > duration) {
            done = true;
            normalizedTime = 1f;
        } else {
            if (interpolator != null) {
                normalizedTime = interpolator.getInterpolation(normalizedTime);
            }
        }

        applyValue(normalizedTime, lastValue);

        lastValue = normalizedTime;
        running = !done;

        if (!running) {
            onFinish();
        }
        return running;
    }
}
