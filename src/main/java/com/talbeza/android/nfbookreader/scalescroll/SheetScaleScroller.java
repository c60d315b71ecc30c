/*
 * Adds zooming on top of SheetScrollAnimator, which in turn drives a SheetScroller. The unscaled
 * contentSize times scale becomes the scroller's content size, so the scroller works in scaled
 * pixels while callers pass and receive unscaled sizes and points. Zooms go through zoomAt, which
 * rewrites the scroll position so that the given view point stays over the same content, then
 * reports onScaleFinished. Events from the animator come back through ScrollerCallback, which
 * forwards them to the owner's Callback and scales adjacent rects on the way. zoomToCenter takes
 * its centre from the view size last set, and bounds follow both sizes.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SizeF;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;

/**
 * A version of {@link SheetScroller} with scaling support.
 */
public final class SheetScaleScroller {
  /**
   * Owns the position state and the scroller; its offsetX/offsetY are the last synced position,
   * which zoomAt reads.
   */
  public final SheetScrollAnimator animator;

  /** Current scale */
  public float scale = 1.f;
  /**
   * Lower bound applied by clampScale; unlike maxScale it has no validating setter here.
   */
  float minScale = 1.f;
  /**
   * Upper bound for clampScale together with scaleLimit; the smaller of the two wins. setMaxScale
   * keeps it within [1, Float.MAX_VALUE].
   */
  private float maxScale = 4.f;

  /**
   * Unscaled content size; the sheet size is this multiplied by {@link #scale}.
   */
  public Size2D contentSize = new Size2D(0, 0);

  public float offset = 0;
  /**
   * Second upper bound on scale; at the default Float.MAX_VALUE only maxScale limits.
   * setScaleLimit accepts any value of at least 1, infinity included.
   */
  float scaleLimit = Float.MAX_VALUE;
  /**
   * When false, zoomAt disables sheet switching at every scale other than exactly 1.
   */
  public boolean animateScale = true;

  /**
   * Listener for events. See {@link SheetScroller} for details.
   */
  public interface Callback {
    boolean canScrollTo(LogicalDirection direction);
    boolean isAnimating();
    RectF getAdjacentRect(LogicalDirection direction);
    void onPositionUpdated(boolean notify);
    void onAutoScrollSwitch(LogicalDirection direction);
    void onScrollFinished(boolean switching);
    void onScrollBlocked();
    void onPositionChanged();
    void onContentSizeChanged();
    void onDirectionalScroll(PageView.ScrollDirection primary, LogicalDirection direction);
    void onScaleFinished();
    void onScrollStateChanged(PageView.ScrollState state);
  }

  /**
   * Receives every event forwarded by ScrollerCallback, plus onScaleFinished from zoomAt.
   */
  final Callback callback;

  static float clamp(float val, float min, float max) {
    return Math.max(min, Math.min(max, val));
  }

  public SheetScaleScroller(Context context, Callback callback) {
    this.callback = callback;
    animator = new SheetScrollAnimator(context, new ScrollerCallback());
  }

  /**
   * Pushes the scaled sheet size into the scroller, e.g. content 600x900 at scale 2 gives
   * 1200x1800. Bounds are recomputed only when the size really changed; the scroll position is not
   * clamped here, so zoomAt sets it afterwards.
   */
  private void updateSheetSize() {
    SizeF newSize = new SizeF(contentSize.width * scale,
        scale * contentSize.height);
    SheetScroller scroller = animator.scroller;
    if (!newSize.equalsExact(scroller.contentSize)) {
      scroller.contentSize = newSize;
      scroller.updateBounds();
    }
  }

  private Size2D getViewSize() {
    return animator.scroller.viewSize;
  }

  public final void setViewSize(Size2D size) {
    animator.setViewSize(size);
  }

  public final void setContentSize(Size2D contentSize) {
    // Skips the update when sameSizeAs reports no change, so repeated layouts do not recompute
    // bounds.
    if (contentSize.sameSizeAs(this.contentSize)) {
      return;
    }
    this.contentSize = contentSize;
    updateSheetSize();
  }

  public final void setMaxScale(float maxScale) {
    // The negated form also rejects NaN, since every comparison with NaN is false.
    if (!((1.f <= maxScale) && (maxScale <= Float.MAX_VALUE))) {
      throw new IllegalArgumentException();
    }

    this.maxScale = maxScale;
  }

  public final void setScaleLimit(float scaleLimit) {
    // Rejects values below 1 and NaN; infinity passes.
    if (!(1.f <= scaleLimit)) {
      throw new IllegalArgumentException();
    }

    this.scaleLimit = scaleLimit;
  }

  public final void zoomToCenter(float newScale) {
    Size2D size = getViewSize();
    float centerX = size.width * .5f;
    float centerY = size.height * .5f;
    zoomAt(newScale, new PointF(centerX, centerY));
  }

  public final void zoomAt(float newScale, PointF center) {
    // Accepts 0 but rejects negatives, infinity and NaN.
    if (!(0.f <= newScale && newScale <= Float.MAX_VALUE)) {
      throw new IllegalArgumentException();
    }

    // Do not interrupt auto-scroll
    if (animator.scroller.isAutoScrolling()) {
      return;
    }

    // Converts the zoom centre from view coordinates to scaled-sheet coordinates using the
    // animator's last synced offsets, not the scroller's live position.
    float absoluteX = animator.offsetX + center.x;
    float absoluteY = animator.offsetY + center.y;
    // The content point under the centre moves from absolute to absolute*zoomRatio, so the new
    // scroll is that minus the centre. E.g. offset 100, centre 200, scale 1 to 2: absolute 300,
    // new scroll 600 - 200 = 400, keeping that content under view x 200.
    float zoomRatio = newScale / scale;

    scale = newScale;
    // Bounds must match the new size before the scroll position is set.
    updateSheetSize();
    // At scale 1 the scroller is locked and sheet switching is on; when zoomed, switching stays on
    // only if animateScale is set.
    animator.setSheetSwitchEnabled(animateScale ||
        newScale == 1);
    animator.setLocked(newScale == 1);
    // Positions are set directly without clamping; each changed axis fires onPositionChanged
    // through the scroller.
    animator.setScrollX(absoluteX * zoomRatio - center.x);
    animator.setScrollY(absoluteY * zoomRatio - center.y);
    callback.onScaleFinished();
  }

  public final void setDuration(int duration) {
    animator.setDuration(duration);
  }

  /**
   * Returns the previous sheet's rect in view coordinates. With sheet set, the size is scaled and
   * the vertical offset applied; otherwise the unscaled size is only shifted horizontally.
   */
  public final RectF getPreviousSheetRect(Size2D size, boolean sheet) {
    SizeF sheetSize = size.toSizeF();
    if (sheet) {
      sheetSize = sheetSize.scaleBy(scale);
    }
    return animator.getPreviousSheetRect(sheetSize, sheet);
  }

  /**
   * Like getPreviousSheetRect, but placed one gap after the current sheet's right edge.
   */
  public final RectF getNextSheetRect(Size2D size, boolean sheet) {
    SizeF sheetSize = size.toSizeF();
    if (sheet) {
      sheetSize = sheetSize.scaleBy(scale);
    }
    return animator.getNextSheetRect(sheetSize, sheet);
  }

  /**
   * Turns a view point into unscaled content coordinates in place, e.g. offset 50, view x 150,
   * scale 2 gives 200, then 100. On false the point is already shifted by the offsets but not
   * unscaled.
   */
  public final boolean mapPointIfInside(PointF point) {
    if (!animator.mapPointIfInside(point)) {
      return false;
    }
    point.x /= scale;
    point.y /= scale;
    return true;
  }

  /**
   * Scale is clamped first so the bounds match the final sheet size before the position is clamped
   * into them.
   */
  public final void updateLayout() {
    clampScale();
    animator.scroller.clampPosition();
  }

  public final void clampScale() {
    float clamped = clamp(scale,
        minScale, Math.min(maxScale, scaleLimit));
    // Zooms only when scale is outside [minScale, min(maxScale, scaleLimit)]. zoomAt does nothing
    // during auto-scroll, so scale can stay out of range until a later call.
    if (clamped != scale) {
      zoomToCenter(clamped);
    }
  }

  /**
   * Brings scale back into range before the gesture is handled, so scrolling runs against the
   * final bounds.
   */
  public final boolean scrollBy(float x, float y, boolean notify) {
    clampScale();
    return animator.scrollBy(x, y, notify);
  }

  public final void setScrollDirection(PageView.ScrollDirection direction) {
    animator.setScrollDirection(direction);
  }

  public final void setCrossSwitchEnabled(boolean enable) {
    animator.setCrossSwitchEnabled(enable);
  }

  /**
   * Adapts animator events to this class's Callback; it reads scale at call time.
   */
  final class ScrollerCallback implements SheetScrollAnimator.Callback {
    @Override public final boolean canScrollTo(LogicalDirection direction) {
      return callback.canScrollTo(direction);
    }

    @Override public final RectF getAdjacentRect(LogicalDirection direction) {
      // The owner supplies the rect in unscaled units; it is passed with the current scale to
      // GraphicsUtils.scaleRectF and the same object is returned. A null rect is returned as is.
      RectF rect = callback.getAdjacentRect(direction);
      if (rect == null) {
        return null;
      }
      GraphicsUtils.scaleRectF(rect, scale);
      return rect;
    }

    @Override public final void onAutoScrollSwitch(LogicalDirection direction) {
      callback.onAutoScrollSwitch(direction);
    }

    /**
     * The owner's callback takes no direction, so it is dropped.
     */
    @Override public final void onScrollBlocked(LogicalDirection direction) {
      callback.onScrollBlocked();
    }

    @Override public final void onPositionUpdated(boolean notify) {
      callback.onPositionUpdated(notify);
    }

    @Override public final void onScrollFinished(boolean switchSheet) {
      callback.onScrollFinished(switchSheet);
    }

    @Override public final void onPositionChanged() {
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
