/*
 * Turns touch input on a View into viewer control. One-finger scrolls become drags through
 * rotateByDrag, and pinches become field-of-view changes through setFov. Lifting the finger after
 * a drag without a pinch starts a decelerating fling. onTouch records events for velocity,
 * computes the fling on ACTION_UP or ACTION_CANCEL, then passes every event to the scale detector
 * and the gesture detector. Axis flags select which directions drags and flings may use, and
 * minFov and maxFov bound pinch zoom.
 */
package com.linecorp.opengl.filter.vr;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.linecorp.multimedia.util.ReasonableVelocityTracker;

public class Vr360MediaFilterTouchListener implements View.OnTouchListener {
	
    protected final Vr360BaseMediaFilter filter;

    protected final ReasonableVelocityTracker velocityTracker;

    // event handlers
    protected final GestureDetector gestureDetector;
    protected final ScaleGestureDetector scaleDetector;
    
    /**
     * These are the fling length in milliseconds, the lookback span in milliseconds for the
     * release velocity, a multiplier on that velocity, and the easing passed to the fling.
     */
    protected final long flingDuration;
    protected final long velocityWindow;
    protected final float flingScale;
    protected final Interpolator interpolator;

    // flags
    protected boolean verticalEnabled = true;
    protected boolean horizontalEnabled = true;
    protected boolean scaleEnabled = true;

    /**
     * Pinch bounds, which stay unbounded until limitFov sets them to 10 and 120 degrees.
     */
    protected float minFov = 0;
    protected float maxFov = Float.MAX_VALUE;
    
    /**
     * Set by a pinch during the current gesture so that lifting the fingers does not also fling.
     */
    private boolean scaled = false;
    /**
     * Reused buffer for the last release velocity, x then y, in pixels per second.
     */
    private float[] flingVelocity = new float[2];

    public Vr360MediaFilterTouchListener(Context context, Vr360BaseMediaFilter filter) {
        this.filter = filter;
        this.velocityTracker = new ReasonableVelocityTracker();
        this.gestureDetector = new GestureDetector(context, new InternalGestureListener());
        this.scaleDetector = new ScaleGestureDetector(context, new InternalScaleGestureListener());
        this.flingDuration = 700;
        this.velocityWindow = 150;
        this.flingScale = 1.0f;
        this.interpolator = new DecelerateInterpolator(2f);
    }

    // public Interface ------------------------------------------------

    public final void enableAllAxes() {
        this.verticalEnabled = true;
        this.horizontalEnabled = true;
        this.scaleEnabled = true;
    }

    /**
     * Besides storing the bounds, this clamps the current fov right away, so 150 becomes 120.
     */
    public final void limitFov() {
        this.minFov = 10f;
        this.maxFov = 120f;
        if(this.filter.fov < 10f) {
            this.filter.setFov(10f);
        } else if(this.filter.fov > 120f) {
            this.filter.setFov(120f);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.scaled = false;
                // A new gesture starts with an empty event history so old samples do not affect
                // the velocity.
                this.velocityTracker.recycleEvents();
                this.velocityTracker.addEvent(event);
                break;
            }
            
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if(!this.scaled) {
                    this.velocityTracker.addEvent(event);
                    
                    // velocity from the pointer movement within the last velocityWindow milliseconds
                    long span = this.velocityWindow;
                    float[] velocity = this.flingVelocity;
                    if(span > 0) {
                        int last = this.velocityTracker.events.size() - 1;
                        long startTime = 0;
                        float x = 0f;
                        float y = 0f;
                        float lastX = 0f;
                        float lastY = 0f;
                        // Walks from the newest event back in time and stops at the first sample
                        // older than the window. That sample's position is kept in x and y, so the
                        // displacement spans at least the window when older samples exist. With a
                        // single sample, x equals lastX and the velocity is zero.
                        for(int index = last; index >= 0; index--) {
                            MotionEvent sample = this.velocityTracker.events.get(index);
                            x = sample.getRawX();
                            y = sample.getRawY();
                            if(index == last) {
                                startTime = sample.getEventTime() - span;
                                lastX = x;
                                lastY = y;
                            }
                            if(sample.getEventTime() < startTime) {
                                break;
                            }
                        }
                        // Displacement divided by the window in seconds: with 150 ms, a 200 px move
                        // gives about 1333.
                        float scale = 1000f / span;
                        velocity[0] = (lastX - x) * scale;
                        velocity[1] = (lastY - y) * scale;
                    } else {
                        velocity[0] = 0f;
                        velocity[1] = 0f;
                    }
                    
                    float vx = this.flingVelocity[0];
                    float vy = this.flingVelocity[1];
                    // Only the enabled axes are passed, and with neither enabled no fling starts.
                    if(this.flingDuration > 0) {
                        if(this.verticalEnabled && this.horizontalEnabled) {
                            this.filter.flingRotation(
                                vx * this.flingScale,
                                vy * this.flingScale,
                                this.flingDuration, this.interpolator);
                        } else if(this.horizontalEnabled) {
                            this.filter.flingRotation(
                                vx * this.flingScale,
                                0,
                                this.flingDuration, this.interpolator);
                        } else if(this.verticalEnabled) {
                            this.filter.flingRotation(
                                0,
                                vy * this.flingScale,
                                this.flingDuration, this.interpolator);
                        }
                    }
                }
                break;
            }
            
            case MotionEvent.ACTION_MOVE: {
                this.velocityTracker.addEvent(event);
                break;
            }
        }
        
        boolean result = false;
        // Both detectors see every event, including the ones handled above. The result is true if
        // either reports handling it.
        result |= this.scaleDetector.onTouchEvent(event);
        result |= this.gestureDetector.onTouchEvent(event);
        return result;
    }
    
    // inner classes --------------------------------------------------
    
    class InternalGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true for the down event makes onTouch return true, so the view keeps sending
         * the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }
        
        /**
         * Scroll distances from GestureDetector are passed on unchanged, with the disabled axis
         * zeroed.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            if(verticalEnabled && horizontalEnabled) {
                filter.rotateByDrag(dx, dy);
            } else if(horizontalEnabled) {
                filter.rotateByDrag(dx, 0);
            } else if(verticalEnabled) {
                filter.rotateByDrag(0, dy);
            }
            
            return true;
        }
    }
    
    class InternalScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // When pinch is disabled the event is still reported as handled, and scaled stays
            // false.
            if(!scaleEnabled) {
                return true;
            }
            // The result reduces to fov divided by the scale factor. At fov 90, spreading the
            // fingers by 1.5 gives a ratio of 1.5 and a new fov of 60, which is then clamped to
            // the minFov and maxFov bounds.
            float newRatio = Vr360MediaFilter.getRenderer() / filter.fov * detector.getScaleFactor();
            float newFov = Vr360MediaFilter.getRenderer() / newRatio;
            
            if(newFov < minFov) {
                newFov = minFov;
            } else if(newFov > maxFov) {
                newFov = maxFov;
            }
            
            filter.setFov(newFov);
            scaled = true;
            return true;
        }
    }
    
}
