/*
 * Sits between SheetScaleScroller and SheetScroller and keeps a copy of the scroll position
 * (offsetX/offsetY), which all rect and point mapping here use instead of the scroller's live
 * values. The scroller reports changes through ScrollerCallback: each position change resyncs the
 * copy and reports whether it moved, and each animation step is passed up as onPositionChanged.
 * The copy stops following the scroller while pendingChange is set and animation is off, until
 * flushPendingChange clears it; scrollBy calls that first. Duration also goes through here, so
 * that turning animation off runs scrolls with zero duration.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SizeF;

/**
 * A wrapper for {@link SheetScroller} that handles animation-related calls.
 */
public final class SheetScrollAnimator {
  /**
   * Smoothly animate.
   */
  public boolean animated = true;
  /**
   * Configured duration; the scroller gets it only through applyDuration, and gets 0 instead while
   * animated is false.
   */
  public int duration;

  /**
   * While set and not animated, the offsets are not synced from the scroller.
   */
  boolean pendingChange = false;

  /**
   * Scroll position last synced from the scroller.
   */
  public float offsetX, offsetY;

  /**
   * Listener for events.
   * See {@link SheetScroller} for details.
   */
  public interface Callback {
    boolean canScrollTo(LogicalDirection direction);
    RectF getAdjacentRect(LogicalDirection direction);
    void onPositionUpdated(boolean changed);
    void onAutoScrollSwitch(LogicalDirection direction);
    void onScrollFinished(boolean switching);
    void onScrollBlocked(LogicalDirection direction);
    void onPositionChanged();
    void onDirectionalScroll(PageView.ScrollDirection primary, LogicalDirection direction);
    void onScrollStateChanged(PageView.ScrollState state);
  }

  public final SheetScroller scroller;
  private final Callback callback;

  public SheetScrollAnimator(Context context, Callback callback) {
    this.callback = callback;
    scroller = new SheetScroller(context, new ScrollerCallback());
    // Starts from the scroller's own default duration.
    duration = scroller.duration;
  }

  public final void setViewSize(Size2D size) {
    scroller.setViewSize(size);
  }

  public final void setDuration(int duration) {
    this.duration = duration;
    applyDuration();
  }

  /**
   * Must be called again after changing animated, since the flag is read only here.
   */
  public final void applyDuration() {
    scroller.duration = (animated ? duration : 0);
  }

  public final void setSheetSwitchEnabled(boolean enabled) {
    scroller.sheetSwitchEnabled = enabled;
  }

  public final void setLocked(boolean locked) {
    scroller.locked = locked;
  }

  /**
   * Rounded to the nearest whole pixel; sizes are in scaled sheet units.
   */
  public final int getContentWidth() {
    return Math.round(scroller.contentSize.width);
  }

  public final int getViewWidth() {
    return Math.round(scroller.viewSize.width);
  }

  public final int getContentHeight() {
    return Math.round(scroller.contentSize.height);
  }

  public final int getViewHeight() {
    return Math.round(scroller.viewSize.height);
  }

  public final void setScrollX(float x) {
    scroller.setScrollX(x);
  }

  public final void setScrollY(float y) {
    scroller.setScrollY(y);
  }

  private boolean syncPosition() {
    // Returns false while frozen, so callers report no movement and the old offsets stay in use.
    if (!animated && pendingChange) {
      return false;
    }

    float oldX = offsetX;
    float oldY = offsetY;
    offsetX = scroller.scrollX;
    offsetY = scroller.scrollY;
    // True when either axis moved, e.g. the scroller now at (120, 0) after a copy of (100, 0).
    return ((oldX != offsetX) || (oldY != offsetY));
  }

  /**
   * Content rect in view coordinates: shifted by the negative offsets, so at offsetX 100 its left
   * edge sits at -100.
   */
  public final RectF getContentRect() {
    RectF rect = scroller.contentSize.toRectF();
    rect.offset(-offsetX, -offsetY);
    return rect;
  }

  /**
   * Puts the previous sheet one gap left of the current sheet's origin. E.g. width 800, gap 20,
   * offsetX 100: left edge -800 - 20 - 100 = -920. The vertical offset applies only when sheet is
   * true.
   */
  public final RectF getPreviousSheetRect(SizeF size, boolean sheet) {
    RectF rect = size.toRectF();
    rect.offset(-size.width - scroller.sheetGap, 0.f);
    rect.offset(-offsetX, (sheet ? -offsetY : 0.f));
    return rect;
  }

  /**
   * The next sheet starts one gap after the current content's right edge: content width 1000, gap
   * 20, offsetX 100 gives a left edge of 920.
   */
  public final RectF getNextSheetRect(SizeF size, boolean sheet) {
    RectF rect = size.toRectF();
    rect.offset(scroller.contentSize.width + scroller.sheetGap, 0.f);
    rect.offset(-offsetX, sheet ? -offsetY : 0.f);
    return rect;
  }

  public final RectF getLeftEdgeRect() {
    // The strip reaches 65536 above and below the sheet's top and is sheetGap wide, ending at the
    // sheet's left edge.
    float maxHeight = 256.f * 256.f;
    RectF rect = new RectF(-scroller.sheetGap,
        -maxHeight,
        0.f,
        +maxHeight);
    rect.offset(-offsetX, -offsetY);
    return rect;
  }

  public final RectF getRightEdgeRect() {
    float maxHeight = 256.f * 256.f;
    RectF rect = new RectF(0.f,
        -maxHeight,
        scroller.sheetGap,
        +maxHeight);
    // Same tall strip, but starting at the sheet's right edge.
    rect.offset(scroller.contentSize.width, 0.f);
    rect.offset(-offsetX, -offsetY);
    return rect;
  }

  /**
   * Moves the point into sheet coordinates in place even when it lies outside; the test includes
   * both edges.
   */
  public final boolean mapPointIfInside(PointF point) {
    point.offset(offsetX, offsetY);

    SizeF size = scroller.contentSize;
    return ((0 <= point.x) && (point.x <= size.width) &&
        (0 <= point.y) && (point.y <= size.height));
  }

  public final boolean scrollBy(float x, float y, boolean notify) {
    // Resyncs first so the scroll starts from the scroller's real position and any stale offsets
    // are reported.
    flushPendingChange();
    return scroller.scrollBy(x, y, notify);
  }

  public final void flushPendingChange() {
    // The freeze is cleared before syncing, since syncPosition would otherwise refuse; the
    // listener hears only about an actual move.
    pendingChange = false;
    if (syncPosition()) {
      callback.onPositionUpdated(true);
    }
  }

  public final void setScrollDirection(PageView.ScrollDirection direction) {
    scroller.scrollDirection = direction;
  }

  public final void setCrossSwitchEnabled(boolean enable) {
    scroller.crossSwitchEnabled = enable;
  }

  final class ScrollerCallback implements SheetScroller.Callback {
    @Override public final boolean canScrollTo(LogicalDirection direction) {
      return callback.canScrollTo(direction);
    }

    @Override public final RectF getAdjacentRect(LogicalDirection direction) {
      return callback.getAdjacentRect(direction);
    }

    @Override public final void onPositionChanged() {
      // Reports whether the copy moved; while frozen this is false even though the scroller moved.
      boolean changed = syncPosition();
      callback.onPositionUpdated(changed);
    }

    @Override public final void onScrollFinished(boolean switchSheet) {
      callback.onScrollFinished(switchSheet);
    }

    @Override public final void onAutoScrollSwitch(LogicalDirection direction) {
      callback.onAutoScrollSwitch(direction);
    }

    @Override public final void onScrollBlocked(LogicalDirection direction) {
      callback.onScrollBlocked(direction);
    }

    /**
     * Animation steps surface upward as onPositionChanged, separate from onPositionUpdated above.
     */
    @Override public final void onAnimationStep() {
      callback.onPositionChanged();
    }

    @Override public final void onScrollStateChanged(PageView.ScrollState state) {
      callback.onScrollStateChanged(state);
    }

    @Override
    public final void onDirectionalScroll(PageView.ScrollDirection primary, LogicalDirection direction) {
      callback.onDirectionalScroll(primary, direction);
    }
  }
}
