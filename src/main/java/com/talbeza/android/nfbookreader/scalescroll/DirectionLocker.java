/*
 * Decides once per gesture which axis dominates; the first lock call zeroes the weaker axis when
 * the other is at least twice as large, until reset clears it.
 */
package com.talbeza.android.nfbookreader.scalescroll;

public final class DirectionLocker {
  public boolean locked;
  private boolean xLocked;
  private boolean yLocked;
  public DirectionLocker() {
    reset();
  }
  public final void lock(float x, float y) {
    if (locked) return;
    locked = true;
    x = Math.abs(x);
    y = Math.abs(y);
    if (x >= y*2) yLocked = true;      // x lock
    else if (y >= x*2) xLocked = true; // y lock
  }
  public final void reset() {
    locked = xLocked = yLocked = false;
 }
  public final float filterX(float x) {
    return xLocked ? 0 : x;
  }
  public final float filterY(float y) {
    return yLocked ? 0 : y;
  }
}
