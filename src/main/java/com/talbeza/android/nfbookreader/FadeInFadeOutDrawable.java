package com.talbeza.android.nfbookreader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Drawable that fades in when shown and fades out.
 */
public class FadeInFadeOutDrawable extends Drawable {
    /**
     * The wrapped drawable.
     */
    private final Drawable content;

    /**
     * Delay in milliseconds before this drawable starts.
     */
    private final int startDelay;

    /**
     * Time in milliseconds to make this drawable visible.
     */
    private final int fadeInDuration;

    /**
     * Time in milliseconds to keep this drawable showed.
     */
    private final int visibleDuration;

    /**
     * Time in milliseconds to make this drawable invisible.
     */
    private final int fadeOutDuration;

    /**
     * A time point in {@link SystemClock#uptimeMillis()} to start fade in.
     */
    private long startTime;

    /**
     * A time point in {@link SystemClock#uptimeMillis()} to end fade in.
     */
    private long fadeInEndTime;

    /**
     * A time point in {@link SystemClock#uptimeMillis()} to start fade out.
     */
    private long fadeOutStartTime;

    /**
     * A time point in {@link SystemClock#uptimeMillis()} to end fade out.
     */
    private long endTime;

    /**
     * Alpha value to draw the content.
     */
    private int alpha = 255;

    /**
     * The time to be scheduled next.
     * If there is a scheduled time, subsequent schedules to later time are ignored.
     */
    private long scheduledTime = Long.MAX_VALUE;

    /**
     * The timings are fixed: no delay, a 300 ms fade-in, 3000 ms fully shown, and a 1000 ms
     * fade-out. The proxy callback makes the content's invalidation and scheduling requests act on
     * this wrapper instead.
     */
    public FadeInFadeOutDrawable(Drawable content) {
        if (content == null) {
            throw new NullPointerException();
        }
        this.content = content;
        this.startDelay = 0;
        this.fadeInDuration = 300;
        this.visibleDuration = 3000;
        this.fadeOutDuration = 1000;

        content.setCallback(new CallbackProxy());
    }

    @Override
    public void draw(Canvas canvas) {
        // Until setVisible(true, true) is called, all time points are 0, so every branch is
        // skipped and nothing is drawn. After endTime nothing is drawn either.
        long currentTime = SystemClock.uptimeMillis();
        if (currentTime < startTime) {
            scheduleInvalidate(startTime);
        } else if (currentTime <= fadeInEndTime && fadeInDuration > 0) {
            // The rate rises from 0 to 1. At 150 ms into the fade-in with alpha 255, the content
            // is drawn at alpha 127.
            float rate = (float) (currentTime - startTime) / fadeInDuration;
            content.setAlpha((int) (rate * alpha));
            content.draw(canvas);
            // Invalidating on every frame keeps the fade animating until it reaches fadeInEndTime.
            invalidateSelf();
        } else if (currentTime < fadeOutStartTime) {
            content.setAlpha(alpha);
            content.draw(canvas);
            scheduleInvalidate(fadeOutStartTime);
        } else if (currentTime <= endTime && fadeOutDuration > 0) {
            // The rate falls from 1 to 0. At 250 ms before endTime with alpha 255, the content is
            // drawn at alpha 63.
            float rate = (float) (endTime - currentTime) / fadeOutDuration;
            content.setAlpha((int) (rate * alpha));
            content.draw(canvas);
            invalidateSelf();
        }
        // Cleared after every draw, so the next scheduleInvalidate call is always accepted,
        // whatever time it asks for.
        scheduledTime = Long.MAX_VALUE;
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | content.getChangingConfigurations();
    }

    @Override
    public Drawable getCurrent() {
        return content;
    }

    @Override
    public int getIntrinsicHeight() {
        return content.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return content.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        // This drawable always ends with alpha=0, and to be transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        return content.getPadding(padding);
    }

    @Override
    public boolean isStateful() {
        return content.isStateful();
    }

    @Override
    public Drawable mutate() {
        content.mutate();
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        content.setBounds(bounds);
    }

    @Override
    protected boolean onLevelChange(int level) {
        return content.setLevel(level);
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return content.setState(state);
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored only as the upper limit for the fade. It is applied to the content on the next
        // draw, not forwarded here.
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        content.setColorFilter(cf);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // Only a visible restart resets the timeline. Becoming visible without restart keeps the
        // old time points.
        if (visible && restart) {
            startTime = SystemClock.uptimeMillis() + startDelay;
            fadeInEndTime = startTime + fadeInDuration;
            fadeOutStartTime = fadeInEndTime + visibleDuration;
            endTime = fadeOutStartTime + fadeOutDuration;
            scheduleInvalidate(startTime);
        }
        content.setVisible(visible, restart);
        return super.setVisible(visible, restart);
    }

    private void scheduleInvalidate(long time) {
        // Only an earlier time replaces the pending one. Runnables already posted are not
        // unscheduled.
        if (time >= scheduledTime) {
            // There is already scheduled time earlier.
            return;
        }
        scheduledTime = time;
        scheduleSelf(new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        }, time);
    }

    /**
     * Callback class to proxy invalidation request.
     */
    class CallbackProxy implements Callback {
        /**
         * Forwards the content's requests to this drawable's own callback, so the host view
         * redraws the wrapper.
         */
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    }
}
