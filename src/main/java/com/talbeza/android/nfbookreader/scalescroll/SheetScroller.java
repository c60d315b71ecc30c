/*
 * Holds one sheet's scroll position against a view and decides, when a pan gesture ends, whether
 * to switch to an adjacent sheet, hand the gesture to the cross axis, snap back inside bounds or
 * fling. Scroll bounds come from contentSize and viewSize through updateBounds, which must run
 * after either changes. Switches and snaps run as auto-scrolls: startAutoScroll records an
 * AutoScrollType, and advanceAnimation steps the animation and, once finished, reports
 * onScrollFinished and then onAutoScrollSwitch for switch types. While an auto-scroll runs,
 * scrollBy, clampPosition and snapToCurrentSheet do nothing. Positions change through
 * setScrollX/setScrollY, which notify only on change.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SizeF;
import com.talbeza.util.epub.PageProgressionDirection;

import java.util.EnumMap;

/**
 * Scrolls a sheet within the view and switches to adjacent sheets at its bounds.
 */
public final class SheetScroller {
  /**
   * Initial value of duration.
   */
  private static final int DEFAULT_DURATION = 250;

  public interface Callback {
    void onPositionChanged();
    void onDirectionalScroll(PageView.ScrollDirection primary, LogicalDirection direction);
    void onScrollStateChanged(PageView.ScrollState state);
    void onScrollFinished(boolean switchSheet);
    boolean canScrollTo(LogicalDirection direction);
    RectF getAdjacentRect(LogicalDirection direction);
    void onAnimationStep();
    void onAutoScrollSwitch(LogicalDirection direction);
    void onScrollBlocked(LogicalDirection direction);
  }

  /**
   * Only RIGHT_TO_LEFT is checked, to mirror the cross direction while scrolling vertically.
   */
  public PageProgressionDirection progressionDirection;
  /** The page progression direction that the publication declares, if any. */
  public com.talbeza.util.epub.PageProgressionDirection epubDirection;
  /**
   * Non-null while an auto-scroll runs; its direction, if any, is reported when it ends.
   */
  private AutoScrollType autoScrollType = null;

  /**
   * Passed to each startAutoScroll; the animator overwrites it, with 0 when animation is off.
   */
  int duration = DEFAULT_DURATION;
  /**
   * When false, flingScroll starts nothing and a gesture inside bounds just ends.
   */
  public boolean flingEnabled = true;

  public Size2D viewSize = new Size2D(0, 0);
  public SizeF contentSize = new SizeF(0, 0);

  public final Callback callback;
  private final Scroller scroller;

  /**
   * Scroll range set by updateBounds; with content narrower than the view it runs from a negative
   * value to 0.
   */
  public float minScrollX = 0.f;
  public float maxScrollX = 0.f;
  private float minScrollY = 0.f;
  private float maxScrollY = 0.f;

  public float scrollX = 0.f;
  public float scrollY = 0.f;

  /**
   * Lets vertical overscroll, and with it direction locking, apply even when horizontal scrolling
   * is possible.
   */
  public boolean overscrollAllowed = false;

  /** The amount of view translation allowed before snapping to the next sheet, as a fraction of the viewport. */
  public float switchThresholdRatio = .5f;

  /** Separation between two adjacent sheets */
  public float sheetGap = 0.f;

  // drag locking
  public final DirectionLocker directionLocker;

  private static float clamp(float val, float min, float max) {
    return Math.max(min, Math.min(max, val));
  }

  /**
   * Returns a direction only when val exceeds epsilon in magnitude: both comparisons hold only for
   * val < -|epsilon| or val > |epsilon|. With (dx, dy) = (-10, 3) this gives BACKWARD; with (2, 5)
   * it gives null, since the other axis dominates.
   */
  private static LogicalDirection directionOf(float val, float epsilon) {
    if (val < +epsilon && val < -epsilon) {
      return LogicalDirection.BACKWARD;
    } else if (val > +epsilon && val > -epsilon) {
      return LogicalDirection.FORWARD;
    }
    return null;
  }

  public SheetScroller(Context context, Callback callback) {
    this.callback = callback;
    scroller = new Scroller(context);
    directionLocker = new DirectionLocker();
  }

  public final void setViewSize(Size2D size) {
    if (size == null) {
      throw new NullPointerException();
    }

    if (size.sameSizeAs(viewSize)) {
      return;
    }

    viewSize = size;
    updateBounds();
  }

  /**
   * Each axis gets [min(0, delta), max(0, delta)]: content 1000 in view 800 gives 0..200, content
   * 600 gives -200..0. A delta of exactly -1 counts as 0. The position is not clamped here.
   */
  final void updateBounds() {
    float deltaWidth = contentSize.width - viewSize.width;
    if (deltaWidth == -1) {
      deltaWidth = 0.f;
    }

    minScrollX = Math.min(0, deltaWidth);
    maxScrollX = Math.max(0, deltaWidth);

    float deltaHeight = contentSize.height - viewSize.height;
    if (deltaHeight == -1) {
      deltaHeight = 0.f;
    }

    minScrollY = Math.min(0, deltaHeight);
    maxScrollY = Math.max(0, deltaHeight);
  }

  public final boolean canScroll() {
    return canScrollHorizontally() || canScrollVertically();
  }

  private boolean canScrollHorizontally() {
    return minScrollX < maxScrollX;
  }

  final boolean canScrollVertically() {
    return minScrollY < maxScrollY;
  }

  /**
   * Needs vertical room and either explicit permission or no horizontal room; scrollBy uses it to
   * gate direction locking.
   */
  final boolean canOverscrollVertically() {
    return canScrollVertically() &&
        (overscrollAllowed || !canScrollHorizontally());
  }

  public final boolean isAutoScrolling() {
    return autoScrollType != null;
  }

  /**
   * Does nothing if no animation is running. Otherwise applies the animated position, firing
   * onPositionChanged on change; with finish set the animation is aborted there and counts as
   * finished. A running animation reports onAnimationStep; a finished one reports onScrollFinished
   * with the flag from the last scrollBy and then ends the auto-scroll.
   */
  public final void advanceAnimation(boolean finish) {
    if (scroller.scroller.isFinished()) {
      return;
    }

    scroller.scroller.computeScrollOffset();
    setScrollX(scroller.scroller.getCurrX());
    setScrollY(scroller.scroller.getCurrY());
    if (finish) {
      scroller.scroller.abortAnimation();
    }

    if (!scroller.scroller.isFinished()) {
      callback.onAnimationStep();
      return;
    }
    callback.onScrollFinished(notifyOnFinish);
    finishAutoScroll();
  }

  private void finishAutoScroll() {
    // The type is cleared before onAutoScrollSwitch, so isAutoScrolling is already false inside
    // that callback.
    AutoScrollType type = autoScrollType;
    autoScrollType = null;
    if (type == null) {
      return;
    }

    if (type.direction != null) {
      callback.onAutoScrollSwitch(type.direction);
    }
  }

  /**
   * Scroll to the given location.
   * @param type the type of the operation to perform when the animation
   *             finishes.
   * @param endX, endY The destination coordinates for the animation.
   * @return true if the animation was started, false otherwise
   */
  public final boolean startAutoScroll(AutoScrollType type,
      float endX, float endY) {
    // A running animation is first jumped to its end, which also fires its finish callbacks, so
    // the new one starts from a settled position.
    advanceAnimation(true);

    // Determine the X/Y deltas required to reach the end
    float startX = scrollX;
    float startY = scrollY;

    int x0 = Math.round(startX);
    int y0 = Math.round(startY);
    // Deltas are rounded: from 10.3 to 10.6 gives 0, so a sub-pixel move on both axes starts
    // nothing and leaves autoScrollType unset.
    int x1 = Math.round(endX - startX);
    int y1 = Math.round(endY - startY);
    if (x1 == 0 && y1 == 0) {
      return false;
    }

    assert (type != null);
    autoScrollType = type;
    // Chosen by X alone; a purely vertical move reports SCROLL_START_TO_RIGHT.
    PageView.ScrollState state = (startX < endX ?
        PageView.ScrollState.SCROLL_START_TO_LEFT :
        PageView.ScrollState.SCROLL_START_TO_RIGHT);
    callback.onScrollStateChanged(state);
    scroller.startScroll(x0, y0, x1, y1, duration);

    // Run the first step immediately
    advanceAnimation(false);
    return true;
  }

  /**
   * No clamping here; callers clamp where needed.
   */
  public final void setScrollX(float newX) {
    boolean changed = (newX != scrollX);

    scrollX = newX;

    if (changed) {
      callback.onPositionChanged();
    }
  }

  public final void setScrollY(float newY) {
    boolean changed = (newY != scrollY);

    scrollY = newY;

    if (changed) {
      callback.onPositionChanged();
    }
  }

  public final float clampX(float x) {
    return clamp(x, minScrollX, maxScrollX);
  }

  private float clampY(float y) {
    return clamp(y, minScrollY, maxScrollY);
  }

  /**
   * Switches to the sheet specified by the given logical direction.
   * @return true if the operation was started, false if it cannot be performed
   */
  public final boolean switchSheet(LogicalDirection direction) {
    // A refused switch is reported as blocked and nothing is animated.
    if (!callback.canScrollTo(direction)) {
      callback.onScrollBlocked(direction);
      return false;
    }

    AutoScrollType type = AutoScrollType.fromDirection(direction);
    // Only X changes; the vertical position is kept.
    return startAutoScroll(type,
        getTargetX(direction),
        scrollY);
  }

  /**
   * Scroll position to show the sheet specified by the given logical direction.
   */
  private float getTargetX(LogicalDirection direction) {
    // Forward puts the view's left edge one gap past the content; backward puts the view's right
    // edge one gap before the content's left edge. View 800, gap 20: backward target -820, so the
    // view covers -820..-20.
    switch (direction) {
    case FORWARD:
      return contentSize.width + sheetGap;
    case BACKWARD:
      return -viewSize.width - sheetGap;
    default: throw new AssertionError();
    }
  }

  public final void clampPosition() {
    // Skipped during auto-scroll so that positions out of bounds mid-animation are not cut short.
    if (isAutoScrolling()) {
      return;
    }

    setScrollX(clampX(scrollX));
    setScrollY(clampY(scrollY));
  }

  public final boolean snapToCurrentSheet() {
    if (isAutoScrolling()) {
      return false;
    }

    // Returns false when already within a rounded pixel of the bounds.
    return startAutoScroll(AutoScrollType.KEEP_CURRENT_SHEET,
        clampX(scrollX),
        clampY(scrollY));
  }

  /**
   * Signal the user has panned with speed (dx, dy).
   * May switch sheets if at bounds, otherwise snap back or fling as appropriate.
   */
  public final boolean scrollBy(float dx, float dy, boolean notify) {
    // Kept for every onScrollFinished this gesture produces, including the one at a later
    // animation end.
    notifyOnFinish = notify;

    // Lock direction if both axes are scrolling
    if (canOverscrollVertically()) {
      // Locking runs only when vertical overscroll is possible, but the locker is reset after
      // every call either way.
      directionLocker.lock(dx, dy);
      dx = directionLocker.filterX(dx);
      dy = directionLocker.filterY(dy);
    }
    directionLocker.reset();

    // Ignore scroll events while auto-scrolling
    if (isAutoScrolling()) {
      // Ignored gestures still update notifyOnFinish and the locker above.
      return false;
    }
    // Signs are flipped so positive values move the scroll position forward, both for direction
    // checks and as fling velocity.
    dispatchScroll(-dx, -dy);
    return true;
  }

  /**
   * Signal the user has panned with speed (dx, dy).
   *
   * If at bounds, switches sheet; otherwise snap back or fling as appropriate.
   */
  private void dispatchScroll(float dx, float dy) {
    // Users can scroll diagonally; give priority to horizontal
    LogicalDirection offsetDirection = getHorizontalSwitchDirection(dx, dy);
    // If the switch is refused or already at its target, the gesture falls through to the
    // cross-axis and snap checks.
    if (offsetDirection != null && switchSheet(offsetDirection)) {
      return;
    }

    LogicalDirection crossDirection = getVerticalSwitchDirection(dx, dy);
    if (crossDirection != null) {
      PageView.ScrollDirection newDirection;
      // In vertical mode a vertical gesture becomes a horizontal one, mirrored under right-to-left
      // progression; in horizontal mode it becomes vertical unchanged.
      if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
        if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
          switch (crossDirection) {
          case FORWARD: crossDirection = LogicalDirection.BACKWARD; break;
          case BACKWARD: crossDirection = LogicalDirection.FORWARD; break;
          default: break;
          }
        }
        newDirection = PageView.ScrollDirection.HORIZONTAL;
      } else {
        newDirection = PageView.ScrollDirection.VERTICAL;
      }

      if (newDirection != null && crossDirection != null) {
        // The hand-off ends this scroll before reporting the new direction.
        callback.onScrollFinished(notifyOnFinish);
        callback.onDirectionalScroll(newDirection, crossDirection);
        return;
      }
    }

    // Out of bounds it animates back; otherwise it flings; if neither starts, the gesture ends
    // here.
    if (snapToCurrentSheet()) {
      return;
    }
    if (flingScroll(dx, dy)) {
      return;
    }
    callback.onScrollFinished(notifyOnFinish);
  }

  private LogicalDirection getHorizontalSwitchDirection(float dx, float dy) {
    // Horizontal intent needs |dx| > |dy|. Without it, or with switching disabled, only
    // overscrolling past the threshold picks a direction; with it, any position beyond the bound
    // in that direction does.
    LogicalDirection direction = directionOf(dx, dy);
    if (direction == null || !sheetSwitchEnabled) {
      return getHorizontalOverflowDirection();
    } else if (isPastHorizontalBound(direction)) {
      return direction;
    }
    return null;
  }

  private LogicalDirection getVerticalSwitchDirection(float dx, float dy) {
    if (!crossSwitchEnabled) {
      return null;
    }

    // Same rule with the axes swapped, and only when cross switching is enabled.
    LogicalDirection direction = directionOf(dy, dx);
    if (direction == null || !sheetSwitchEnabled) {
      return getVerticalOverflowDirection();
    } else if (isPastVerticalBound(direction)) {
      return direction;
    }
    return null;
  }

  private boolean isPastHorizontalBound(LogicalDirection direction) {
    if (!sheetSwitchEnabled) {
      return false;
    }

    float x = scrollX;
    switch (direction) {
    case FORWARD: return (x > maxScrollX);
    case BACKWARD: return (x < minScrollX);
    default: throw new AssertionError();
    }
  }

  private boolean isPastVerticalBound(LogicalDirection direction) {
    if (!sheetSwitchEnabled) {
      return false;
    }

    float y = scrollY;
    switch (direction) {
    case FORWARD: return (y > maxScrollY);
    case BACKWARD: return (y < minScrollY);
    default: throw new AssertionError();
    }
  }

  private LogicalDirection getHorizontalOverflowDirection() {
    // The threshold is a fraction of the view: view 800, ratio .5, maxScrollX 200 gives FORWARD
    // only beyond 600.
    float epsilon = viewSize.width * switchThresholdRatio;
    float x = scrollX;
    if (x < (minScrollX - epsilon)) {
      return LogicalDirection.BACKWARD;
    } else if (x > (maxScrollX + epsilon)) {
      return LogicalDirection.FORWARD;
    }
    return null;
  }

  private LogicalDirection getVerticalOverflowDirection() {
    float epsilon = viewSize.height * switchThresholdRatio;
    float y = scrollY;
    if (y < (minScrollY - epsilon)) {
      return LogicalDirection.BACKWARD;
    } else if (y > (maxScrollY + epsilon)) {
      return LogicalDirection.FORWARD;
    }
    return null;
  }

  /**
   * Start a fling within the scroll bounds.
   * @return true if the fling was started, false if disabled or there is no velocity
   */
  private boolean flingScroll(float velocityX, float velocityY) {
    if (!flingEnabled) {
      return false;
    }

    // Settles any running animation even when no fling follows.
    advanceAnimation(true);
    int sx = Math.round(scrollX);
    int sy = Math.round(scrollY);
    int vx = Math.round(velocityX);
    int vy = Math.round(velocityY);
    int minX = Math.round(minScrollX);
    int maxX = Math.round(maxScrollX);
    int minY = Math.round(minScrollY);
    int maxY = Math.round(maxScrollY);
    // Velocities under 0.5 in magnitude on both axes round to zero and start nothing.
    if (vx == 0 && vy == 0) {
      return false;
    }

    // The fling stays within the rounded scroll bounds.
    scroller.scroller.fling(sx, sy, vx, vy, minX, maxX, minY, maxY);
    advanceAnimation(false);
    return true;
  }

  // passed to onScrollFinished when a scroll ends
  private boolean notifyOnFinish = false;

  /**
   * Axis currently scrolled; decides which axis a cross gesture switches to.
   */
  PageView.ScrollDirection scrollDirection = PageView.ScrollDirection.HORIZONTAL;
  /**
   * Turns on getVerticalSwitchDirection; off by default.
   */
  boolean crossSwitchEnabled = false;

  /**
   * Whether dragging past the bounds switches sheets.
   */
  boolean sheetSwitchEnabled = true;
  boolean locked = false;

  public enum AutoScrollType {
    KEEP_CURRENT_SHEET(null),
    SWITCH_SHEET_FORWARD(LogicalDirection.FORWARD),
    SWITCH_SHEET_BACKWARD(LogicalDirection.BACKWARD);

    /**
     * Maps each direction to its switch type; KEEP_CURRENT_SHEET has no direction and is left out.
     */
    private static final EnumMap<LogicalDirection, AutoScrollType> directionMap =
    		new EnumMap<LogicalDirection, AutoScrollType>(LogicalDirection.class);

    static {
      for (AutoScrollType type : values()) {
        if (type.direction != null) {
          directionMap.put(type.direction, type);
        }
      }
    }

    public static AutoScrollType fromDirection(LogicalDirection direction) {
      return directionMap.get(direction);
    }

    public final LogicalDirection direction;

    AutoScrollType(LogicalDirection direction) {
      this.direction = direction;
    }
  }
}
