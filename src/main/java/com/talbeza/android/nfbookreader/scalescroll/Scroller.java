/*
 * Wraps the platform Scroller and adds bounds that this wrapper enforces itself. flingWithBounds
 * records the bounds while the underlying fling runs unbounded; updateScroll advances it and stops
 * it once both axes reach or pass their limits, and the getClamped methods pin current or final
 * positions into range. startScroll resets the bounds to the full int range, so plain scrolls are
 * effectively unclamped.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;

// Scrollerに上限下限を導入したもの。
public class Scroller {
    final android.widget.Scroller scroller;

    public Scroller(Context context) {
        this.scroller = new android.widget.Scroller(context);

    }

    public final void stopScroll() {
        scroller.forceFinished(true);
    }

    int minX;
    int maxX;
    int minY;
    int maxY;

    public final boolean updateScroll() {
        scroller.computeScrollOffset();
        boolean stopScroll = false;
        float scrollX       = scroller.getCurrX();
        float scrollY       = scroller.getCurrY();
        // 両方向とも範囲の外に達したら止める。
        if (((scrollX <= minX) || (maxX <= scrollX))
          && ((scrollY <= minY) || (maxY <= scrollY))) {
            // Both axes must be at or beyond a bound; a fling still moving inside its range on
            // either axis keeps running.
            stopScroll = true;
        }
        if (stopScroll) {
            scroller.forceFinished(true);
        }
        // True while the scroll is still running, so callers keep requesting frames until it
        // returns false.
        return !scroller.isFinished();
    }

    public final int getClampedX() {
        int scrollX = scroller.getCurrX();
        // For example with minX 0 and maxX 500, a current X of 620 returns 500 and -30 returns 0.
        if (scrollX < minX) {
            scrollX = minX;
        } else if (scrollX > maxX) {
            scrollX = maxX;
        }
        return scrollX;
    }

    public final int getClampedY() {
        int scrollY = scroller.getCurrY();
        if (scrollY < minY) {
            scrollY = minY;
        } else if (scrollY > maxY) {
            scrollY = maxY;
        }
        return scrollY;
    }

    /**
     * Start scrolling by the given distance, without bounds.
     *
     * @param startX   Starting point of the scroll (X)
     * @param startY   Starting point of the scroll (Y)
     * @param dx       Distance to travel (X)
     * @param dy       Distance to travel (Y)
     * @param duration Duration of the scroll
     */
    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
        minX = Integer.MIN_VALUE;
        minY = Integer.MIN_VALUE;
        maxX = Integer.MAX_VALUE;
        maxY = Integer.MAX_VALUE;
        this.scroller.startScroll(startX, startY, dx, dy, duration);
    }

    public final void flingWithBounds(
        int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        // Scrollerには上下限なしで渡し、範囲はこちらで制限する。
        this.scroller.fling(startX, startY, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public final int getClampedFinalX() {
        int finalX = scroller.getFinalX();
        // Same clamping as getClampedX, applied to where the fling will end rather than where it
        // is now.
        if (finalX < minX) {
            finalX = minX;
        } else if (finalX > maxX) {
            finalX = maxX;
        }
        return finalX;
    }

    public final int getClampedFinalY() {
        int finalY = scroller.getFinalY();
        if (finalY < minY) {
            finalY = minY;
        } else if (finalY > maxY) {
            finalY = maxY;
        }
        return finalY;
    }

    public final void setFinalX(int newX) {
        scroller.setFinalX(newX);
    }

    public final void setFinalY(int newY) {
        scroller.setFinalY(newY);
    }

}
