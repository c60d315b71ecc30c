/*
 * Turns touch gestures and programmatic moves into a clamped content position for a paged comic
 * view. The position is kept in contentX/contentY in scaled pixels and is passed to ComicManager
 * in unscaled page coordinates. Every move ends in applyScroll, which clamps the target against
 * contentBounds times scale, tracks the end-of-content state and refreshes the ranges used for
 * direction locking. Flings run a Scroller that flingAnimator advances frame by frame, and
 * animated moves interpolate with scrollAnimator. For right-to-left horizontal books the X axis is
 * mirrored and negated whenever it is converted to page coordinates.
 */
package com.talbeza.android.nfbookreader.scalescroll;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.PageViewComic;
import com.talbeza.android.nfbookreader.Size2D;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extends SimpleOnGestureListener so it can be handed to a GestureDetector; onDown, onScroll,
 * onFling and the tap overrides are the touch entry points.
 */
public class ComicScroller extends GestureDetector.SimpleOnGestureListener {
	private Context                context;
	private View                   view;
	private ComicManager comicManager;
	private final String           tag = getClass().getSimpleName();

	/**
	 * Becomes null after release, and isScrollerActive tests exactly that.
	 */
	Scroller       scroller;
	/**
	 * Runs 0 to 100 only as a frame clock; each frame reads the Scroller instead of the animated
	 * value.
	 */
	ValueAnimator  flingAnimator;
	/**
	 * Its 0 to 100 value is divided by 100 to give the interpolation fraction between start and
	 * end.
	 */
	private ValueAnimator  scrollAnimator;
	/**
	 * Duration in milliseconds of each scrollByAnimated run.
	 */
	public int     animationDuration = 250;

	/**
	 * Multiplies contentBounds and page coordinates into content pixels; 1.0 means not zoomed.
	 */
	public float scale;

	/** コンテンツ座標系（レイアウト座標系）での位置 */
	float scrollX;
	/**
	 * Set by updateScrollBounds and read only by hasHorizontalRange, which feeds
	 * needsDirectionLock.
	 */
	private float minScrollX = 0;
	private float maxScrollX = 0;
	/** コンテンツ座標系（レイアウト座標系）での位置 */
	float scrollY;
	/**
	 * Set by updateScrollBounds and read only by hasVerticalRange.
	 */
	private float minScrollY = 0;
	private float maxScrollY = 0;

	public PageView.ScrollDirection scrollDirection;

	public com.talbeza.util.epub.PageProgressionDirection epubProgressionDirection;

	public PageProgressionDirection progressionDirection;

	public PageView.AnimationType animationType;

	/**
	 * True only while zoomTo runs.
	 */
	private boolean updating = false;

	public boolean zoomed = false;
	public AtomicBoolean animating = new AtomicBoolean(false);
	boolean flinging = false;
	/**
	 * Set by applyScroll while the last target passed the final full-page position; it lets the
	 * next move go up to one page minus a pixel further and gates edgeScrolling in onScroll.
	 */
	private boolean atEdge = false;
	/**
	 * While true, applyScroll stops clamping the main axis at the last page, and any fling frame
	 * is cancelled instead of applied.
	 */
	public boolean edgeScrolling;

	public final DirectionLocker directionLocker;

	/**
	 * Makes needsDirectionLock treat the scroll axis as having no range.
	 */
	public boolean forceEdge = false;

	/**
	 * Viewport size in pixels; applyScroll, getPageRect and updateScrollBounds do nothing while it
	 * is null.
	 */
	public Size2D pageSize;

	/**
	 * Float.MIN_VALUE marks that no position has been set yet; zoomTo returns early while either
	 * coordinate holds it.
	 */
	public float contentX = Float.MIN_VALUE;
	public float contentY = Float.MIN_VALUE;
	/**
	 * In unscaled units; each use multiplies it by scale.
	 */
	public Rect contentBounds = new Rect();
	public Rect visibleBounds = new Rect();
	/**
	 * While false, scrolling and gesture handlers return early without moving.
	 */
	AtomicBoolean enabled = new AtomicBoolean(true);      

	public interface Callback {
		void onContentChanged();
		void onScrollFinished();
		void onDirectionSwitch(PageView.ScrollDirection direction, LogicalDirection phase);
		void onScrollStopped();
		void onSingleTap();
		void onDoubleTapped();
		void onTouchInterrupt(MotionEvent motion);
		void onFlingStart(Point srcPosition, Point dstPosition);
	}
	public Callback callback;

	/**
	 * Both animators are created once and reused; each run swaps in new listeners.
	 */
	public ComicScroller(Context context, View layer) {
		super();
		this.context = context;
		this.view = layer;
		scroller = new Scroller(this.context);
		comicManager = ComicManager.getInstance();

		scale = 1.0f;

		directionLocker = new DirectionLocker();

		flingAnimator  = ValueAnimator.ofFloat(0.0f, 100.0f);
		scrollAnimator = ValueAnimator.ofFloat(0.0f, 100.0f);
	}   
	/**
	 * After this, isScrollerActive is false, so onFling returns false and setScrollerPosition does
	 * nothing.
	 */
	public final void release() {
		stopAnimations();
		scroller = null;
		callback = null;
	}
	public final void notifyContentChanged() {
		if (callback != null) {
			callback.onContentChanged();
		}
	}
	public final void notifyScrollStopped() {
		if (callback != null) {
			callback.onScrollStopped();
		}
	}
	private void notifyTouchInterrupt(MotionEvent motion) {
		if (callback != null) {
			callback.onTouchInterrupt(motion);
		}
	}
	public final void notifyDirectionSwitch(PageView.ScrollDirection direction, LogicalDirection phase) {
		if (callback != null) {
			callback.onDirectionSwitch(direction, phase);
		}
	}
	/**
	 * Keeps the page point under pt fixed: divide by the old scale to get the page coordinate,
	 * then multiply by the new one. With contentX 200, pt.x 100 and scale 1 to 2, cx is 300 and x
	 * becomes 500, so page point 300 stays under pt.
	 */
	public final void zoomTo(float scale, PointF pt) {
		// Same scale is a no-op, and zooming needs a position set first.
		if (this.scale == scale) return;  
		if ((contentX == Float.MIN_VALUE) || (contentY == Float.MIN_VALUE)) return;

		updating = true;   

		// In mirrored mode the view offset is subtracted on the way in and added on the way out.
		float cx = (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) ? (contentX - pt.x)/this.scale: (contentX + pt.x)/this.scale;
		float cy = (contentY + pt.y)/this.scale;
		this.scale = scale;
		float x = (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) ? this.scale * cx + pt.x: this.scale * cx - pt.x;
		float y = this.scale * cy - pt.y;

		// 拡縮率１時はピッタリに
		if ((view instanceof PageViewComic) == true) {
			PageViewComic pw = (PageViewComic)view;
			if ((this.scale == 1.0f) == true) {
				// Back at scale 1 with a following page, the two steps reduce to y =
				// contentBounds.height() - pageSize.height, and x = contentBounds.width() -
				// pageSize.width (or its negation for right-to-left), aligning to the end of the
				// content.
				if (pw.hasNextPage()) {
					y -= (pageSize.height - (contentBounds.height() - y));
					if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
						x += (pageSize.width - (contentBounds.width() + x));  
					}else {
						x -= (pageSize.width - (contentBounds.width() - x));
					}
				}
			}

		}
		// Unlike scrollByDelta, listeners are notified even when scrollTo reports no change.
		scrollTo(x, y);

		notifyContentChanged();

		updateScrollBounds();

		updating = false;
	}

	/**
	 * Unscaled page X; in mirrored mode contentX -600 at scale 2 gives 300.
	 */
	public final float getPageX() {
		float pageX = contentX;
		if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
			pageX *= -1f;
		}
		return pageX / scale;
	}
	public final float getPageY() {
		return contentY / scale;
	}

	/**
	 * Listeners are removed before cancel so the old end handler cannot snap to a stale target or
	 * report onScrollFinished; flingAnimator is not cancelled here.
	 */
	public final void stopAnimations() {
		if (scroller != null) scroller.stopScroll();
		if (scrollAnimator != null) {
			scrollAnimator.removeAllListeners();
			scrollAnimator.removeAllUpdateListeners();
			scrollAnimator.cancel();
		}
		animating.set(false);
	}

	public final void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	/**
	 * The scaled dx and dy go to scrollTo as the target position, so the result is a position
	 * rather than an offset added to contentX.
	 */
	public final void scrollByDelta(float dx, float dy) {
		if (enabled.get() == false) return;   

		if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
			dx *= -1.0f;
		}

		if (scrollTo((dx * scale), (dy * scale))) {
			notifyContentChanged(); 
		}
	}

	/**
	 * Same as scrollByAnimated without the forced page clamp.
	 */
	public final void scrollByAnimatedDefault(float dx, float dy, boolean fixed) {
		scrollByAnimated(dx, dy, fixed, false);
	}

	/**
	 * With fixed false the move is immediate; otherwise the scaled values, truncated to whole
	 * pixels, become the animation's absolute target.
	 */
	public final void scrollByAnimated(float dx, float dy, boolean fixed, boolean forcePageMove) {
		if (enabled.get() == false) return;

		if (fixed == false) {
			scrollByDelta(dx, dy);
			return;
		}
		animating.set(true);

		if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
			dx *= -1.0f;
		}
		float x = (int)(dx * scale); 
		float y = (int)(dy * scale); 
		// 移動後の範囲チェック
		if (forcePageMove != false) {
			int  leftBound   = (int)((contentBounds.left * scale));
			int rightBound   = (int)((contentBounds.right * scale));
			int topBound     = (int)((contentBounds.top * scale));
			int bottomBound  = (int)((contentBounds.bottom * scale));
			if (isVertical() != false) {
				bottomBound -= pageSize.height;
			}else {
				if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
					leftBound += pageSize.width;
				}else {
					rightBound -= pageSize.width;
				}
			}

			x = Math.max(leftBound, Math.min(rightBound, x));
			y = Math.max(topBound,  Math.min(bottomBound, y));
		}

		// アニメーター更新
		scrollAnimator.removeAllUpdateListeners();
		scrollAnimator.removeAllListeners();
		scrollAnimator.cancel();
		scrollAnimator.setDuration(animationDuration);
		// setFrameDelay is static, so it applies to every ValueAnimator in the process.
		ValueAnimator.setFrameDelay(16);
		// Start is captured now; each frame moves to start + (end - start) * fraction.
		final float startX = contentX;
		final float startY = contentY;
		final float endX   = x;
		final float endY   = y;
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = ((Float)animation.getAnimatedValue()) / 100.0f;
				float dx = (endX - startX) * value;
				float dy = (endY - startY) * value;
				float x = startX + dx;
				float y = startY + dy;
				if (scrollTo(x, y)) {
					notifyContentChanged();
				}
			}     
		});  
		scrollAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				Log.error();
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				Log.error();
				// The end handler snaps exactly onto the target, then clears animating and
				// edgeScrolling and reports onScrollFinished.
				if (scrollTo(endX, endY)) {
					notifyContentChanged();
				}
				animating.set(false);
				if (callback != null) {
					callback.onScrollFinished();
				}
				edgeScrolling = false;              
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled run only clears animating; onScrollFinished is not reported.
				Log.error();
				animating.set(false);
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
				Log.error();
			}
		});  
		scrollAnimator.start();
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// Listener::onFling
	//-----------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		new StringBuilder().append(tag).append(":onFling()");
		Log.error();

		if (enabled.get() == false) return false;

		// When locking applies, the dominant axis is kept and the other is zeroed; the lock is
		// reset at once so the next gesture chooses afresh.
		if (directionLocker.locked || needsDirectionLock() || (zoomed && scale == 1.0f)) {
			directionLocker.lock(velocityX, velocityY);
			velocityX = directionLocker.filterX(velocityX);
			velocityY = directionLocker.filterY(velocityY);
			directionLocker.reset();
		}

		new StringBuilder().append(tag).append(":onFlingFullScroll()");
		Log.error();

		// Cleared at each fling; onScroll sets it again when a drag moves the content.
		scrolled.set(false);

		// 既にロックされている場合は何もしない
		if (enabled.get() == false) {
			return false;
		}
		// A released scroller cannot fling.
		if (isScrollerActive() == false) {
			return false; 
		}

		// Bounds are in scaled pixels, and right and bottom gain (scale - 1) times the page size,
		// so at scale 2 with width 1000 the right bound grows by 1000.
		int leftBound   = (int)((contentBounds.left * scale));
		int rightBound  = (int)((contentBounds.right * scale));
		int topBound    = (int)((contentBounds.top * scale));
		int bottomBound = (int)((contentBounds.bottom * scale));
		int contentWidth  = pageSize.width;
		int contentHeight = pageSize.height;

		rightBound  += scale * contentWidth - contentWidth;
		bottomBound += scale * contentHeight - contentHeight;

		// Allow the scroller to transgress the current page limitation
		if (zoomed) {
			if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
				leftBound -= contentWidth;
				rightBound += contentWidth;
			}
			else {
				topBound -= contentHeight;
				bottomBound += contentHeight;
			}

			if (Math.abs(velocityX) > Math.abs(velocityY)*2) {
				velocityY = 0;
			}
			else if (Math.abs(velocityY) > Math.abs(velocityX)*2) {
				velocityX = 0;
			}
		}

		new StringBuilder().append("onFlingFullScroll:velocityY = ").append(velocityY);
		Log.error();

		//------------------------------------
		// フリングを開始
		//------------------------------------
		float inertiaScale = 1.0f;
		// Velocities are negated because the content offset moves opposite to the finger.
		scroller.flingWithBounds(Math.round(contentX), Math.round(contentY),
				(int)-(velocityX * inertiaScale), (int)-(velocityY * inertiaScale),
				leftBound, rightBound, topBound, bottomBound);
		// Called with null, setScrollerPosition returns at once, so the Scroller's final target
		// stands.
		setScrollerPosition(null);
		// フリング開始を通知
		if (scale == 1.0f) {
			Point srcPos;
			Point dstPos;
			if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
				srcPos = new Point(Math.round(contentX * -1.0f), Math.round(contentY));
				dstPos = new Point(scroller.getClampedFinalX() * -1, scroller.getClampedFinalY());
			} else {
				srcPos = new Point(Math.round(contentX), Math.round(contentY));
				dstPos = new Point(scroller.getClampedFinalX(), scroller.getClampedFinalY());
			}
			if (null != callback)
				callback.onFlingStart(srcPos, dstPos);
		}

		// A predicted cross-axis end outside the bounds abandons the fling and asks for a
		// direction switch instead. In vertical mode stopper > 0 means BACKWARD, swapped for
		// left-to-right EPUBs.
		if (zoomed) {
			// ストッパーチェック
			if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
				int stopper = hitTestX(scroller.getClampedFinalX());
				if (stopper != 0) {
					scroller.stopScroll();
					flingAnimator.cancel();
					flingAnimator.removeAllUpdateListeners();
					flingAnimator.removeAllListeners();
					flinging = false;
					LogicalDirection phase = stopper > 0 ? LogicalDirection.BACKWARD : LogicalDirection.FORWARD;
					if (epubProgressionDirection == com.talbeza.util.epub.PageProgressionDirection.LEFT_TO_RIGHT) {
						switch (phase) {
						case FORWARD:
							phase = LogicalDirection.BACKWARD;
							break;
						case BACKWARD:
							phase = LogicalDirection.FORWARD;
							break;
						default:
							break;
						}
					}
					notifyDirectionSwitch(PageView.ScrollDirection.HORIZONTAL, phase);
					return false;
				}
			}
			else if (scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
				int stopper = hitTestY(scroller.getClampedFinalY());
				if (stopper != 0) {
					scroller.stopScroll();
					flingAnimator.cancel();
					flingAnimator.removeAllUpdateListeners();
					flingAnimator.removeAllListeners();
					flinging = false;
					if (stopper < 0) notifyDirectionSwitch(PageView.ScrollDirection.VERTICAL, LogicalDirection.BACKWARD);
					else             notifyDirectionSwitch(PageView.ScrollDirection.VERTICAL, LogicalDirection.FORWARD);
					return false;
				}
			}
		}

		//------------------------------------
		// アニメーション開始
		//------------------------------------
		flingAnimator.cancel();
		flingAnimator.removeAllUpdateListeners();
		flingAnimator.removeAllListeners();
		flinging = false;
		flingAnimator.setDuration(60000);
		ValueAnimator.setFrameDelay(16);
		flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				// The frame stops the animator after release, when the Scroller has finished, when
				// disabled, or when updateScroll fails.
				if (isScrollerActive() == false) {
					flingAnimator.cancel();
					return;              
				}
				else if (scroller.scroller.isFinished() && flinging == false) {
					flingAnimator.cancel();
					Log.error(); 
					return;
				}

				if (enabled.get() == false) {
					flingAnimator.cancel();
					return;
				}
				if (scroller.updateScroll() == false) {
					flingAnimator.cancel();
				}

				float x = contentX;
				float y = contentY;

				// 端スクロール中でなければスクローラーの範囲内に収める
				boolean clampX = !edgeScrolling;
				int currX = scroller.scroller.getCurrX();
				if (clampX) {
					if (currX < scroller.minX) scrollX = scroller.minX;
					else if (currX > scroller.maxX) scrollX = scroller.maxX;
					else scrollX = currX;
				} else {
					scrollX = currX;
				}
				boolean clampY = !edgeScrolling;
				int currY = scroller.scroller.getCurrY();
				if (clampY) {
					if (currY < scroller.minY) scrollY = scroller.minY;
					else if (currY > scroller.maxY) scrollY = scroller.maxY;
					else scrollY = currY;
				} else {
					scrollY = currY;
				}

				// フリックでのスクロールが発生するときは毎フレーム実行
				if (x != (int)scrollX || y != (int)scrollY) {
					if (applyScroll((int)scrollX, (int)scrollY, true, true)) {
						notifyContentChanged();
					}
				}

				// フリング動作が終わりまで来ているとアニメーターを破棄
				if (scroller.scroller.isFinished() && flinging == false) {
					flingAnimator.cancel();
					if (edgeScrolling || zoomed) {
						notifyScrollStopped();
					}
					if (callback != null) {
						callback.onScrollFinished();
					}

					Log.error();
				}
			}     
		});   

		Log.error();
		flingAnimator.start();

		return true;
	}

	final boolean isScrollerActive() {
		return scroller != null;
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// Listener::onSingleTapConfirmed
	//-----------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		new StringBuilder().append(tag).append(":onSingleTapUp()");
		Log.error();

		if (flingAnimator.isStarted()) {
			notifyTouchInterrupt(e);
			stopAnimations();
		}

		new PointF(e.getRawX(), e.getRawY());

		if (callback != null) {
			callback.onSingleTap();
		}

		return super.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		new PointF(e.getRawX(), e.getRawY());

		if (callback != null) {
			callback.onDoubleTapped();
		}
		return super.onDoubleTap(e);
	}

	public final AtomicBoolean scrolled = new AtomicBoolean(true);

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		stopAnimations();

		if (enabled.get() == false) return true;

		if (directionLocker.locked || needsDirectionLock() || (zoomed && scale == 1.0f)) {

			directionLocker.lock(distanceX, distanceY);
			distanceX = directionLocker.filterX(distanceX);
			distanceY = directionLocker.filterY(distanceY);

		}
		float tx = contentX;
		float ty = contentY;
		// edgeScrolling turns on only when already atEdge, dragging further toward the end, and
		// past the last full-page position; it turns off once the position is back before that
		// point. The right-to-left branch mirrors this on the left bound.
		if (isVertical()) {
			if (atEdge && 0.0f < distanceY && ty >= (int)(contentBounds.bottom * scale) - pageSize.height) {
				edgeScrolling = true;
			}
			else if (ty < (int)(contentBounds.bottom * scale) - pageSize.height) {
				edgeScrolling = false;
			}
		}
		else {
			if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
				if (atEdge && distanceX < 0.0f && tx <= (int)(contentBounds.left * scale) + pageSize.width) {
					edgeScrolling = true;
				}
				else if (tx > (int)(contentBounds.left * scale) + pageSize.width) {
					edgeScrolling = false;
				}             
			}
			else {
				if (atEdge && 0.0f < distanceX && tx >= (int)(contentBounds.right * scale) - pageSize.width) {
					edgeScrolling = true;
				}
				else if (tx < (int)(contentBounds.right * scale) - pageSize.width) {
					edgeScrolling = false;
				}
			}
		}

		// Drags may overscroll one page on the cross axis when zoomed.
		if (applyScroll(tx + distanceX, ty + distanceY, false, true)) {
			scrolled.set(true);
			notifyContentChanged();
		}

		return true;
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// Listener::onDown
	//-----------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onDown(MotionEvent e) {
		new StringBuilder().append(tag).append(":onDown()");
		Log.error();

		if (flingAnimator.isStarted()) {
			notifyTouchInterrupt(e);
			stopAnimations();
		}

		return super.onDown(e);
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// スクロール制御
	//-----------------------------------------------------------------------------------------------------------------------------
	public final boolean scrollTo(float x, float y) {
		return applyScroll(x, y, false, false);
	}

	/**
	 * Clamps the target, stores it and reports it to ComicManager. It returns false without
	 * storing when pageSize is null, when the position is unchanged, or for a fling frame during
	 * edgeScrolling; rb is reused below to hold the clamped X.
	 */
	final boolean applyScroll(float tx, float ty, boolean isFlinging, boolean allowOverScroll) {
		// スクロール範囲を算出（上下左右をごにょる）
		float cb = contentBounds.top * scale;
		float pb = contentBounds.bottom * scale;
		float lb = contentBounds.left * scale;
		float rb = contentBounds.right * scale;
		if (pageSize == null) return false;

		// Zoomed drags and flings may move one page past the cross-axis content.
		if (zoomed && allowOverScroll) {
			if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
				lb -= pageSize.width;
				rb += pageSize.width;
			}
			else {
				cb -= pageSize.height;
				pb += pageSize.height;
			}
		}

		// 最大スクロール位置
		int mx = (int)(pageSize.width);
		int my = (int)(pageSize.height);

		// ————————————————————————————————
		// スクロール範囲をチェック
		// ————————————————————————————————
		float x = contentX;
		float y = contentY;
		// During edge scrolling a fling frame cancels the fling, reports a stop if the animation
		// type is SCROLL, and moves nothing.
		if (edgeScrolling && isFlinging) {
			flingAnimator.cancel();
			if (animationType.equals(PageView.AnimationType.SCROLL)) {
				notifyScrollStopped();
			}
			return false;
		}
		// pb becomes the last Y at which a full page fits.
		pb -= my;
		// 以降 rb に移動後の X 座標を入れる
		if (isVertical() == false) {
			int offs = 1;
			// The lower limit is lb plus one page; below it the target clamps unless
			// edgeScrolling. Once atEdge it may reach a page minus one pixel further, so with
			// bounds -2000 and mx 1000 the floor is -2999.
			if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
				lb += mx;
				if (tx < lb) {
					if (edgeScrolling == false) tx = lb;
					if (atEdge) if (tx <= lb - (mx - offs)) tx = lb - (mx - offs);
					atEdge = true;
				}else {
					atEdge = false;
				}
				// Targets above rb clamp to rb; everything else is kept.
				if (!(tx > rb)) rb = tx;
			}else {
				// Left-to-right mirrors this: the upper limit is rb minus one page, with the same
				// page-minus-one-pixel allowance once atEdge.
				rb -= mx;
				if (tx > rb) {
					if (edgeScrolling == false) tx = rb;
					if (atEdge) if (tx >= rb + (mx - offs)) tx = rb + (mx - offs);
					atEdge = true;
				}else {
					atEdge = false;
				}
				if (tx < lb) rb = lb;
				else rb = tx;
			}
		}else {
			// Vertical mode always clamps X to the left bound and to the right bound minus one
			// page.
			if (tx < lb) if (edgeScrolling == false || isVertical()) tx = lb;
			rb -= mx;
			if (!(tx > rb) || (edgeScrolling && !isVertical())) rb = tx;
		}
		int offs = 1;
		// Y always clamps at the top. Past the bottom it clamps unless edge scrolling vertically,
		// and only vertical mode updates atEdge here.
		if (ty < cb) ty = cb;
		if (ty > pb) {
			if (edgeScrolling == false || isVertical() == false) ty = pb;
			if (atEdge) if (ty >= pb + (my - offs)) ty = pb + (my - offs);
			if (isVertical()) atEdge = true;
		}else {
			if (isVertical()) atEdge = false; 
		}

		if (x == rb && y == ty) return false;
		x = rb;
		y = ty;
		contentX = x;
		contentY = y;

		// ComicManager receives whole page units, with X negated in mirrored mode.
		float pageX = x;
		if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
			pageX *= -1.0f;
		}
		pageX = (int)(pageX / scale);
		float pageY = (int)(y / scale);
		comicManager.setPosition(pageX, pageY);
		updateScrollBounds();

		return true;
	}
	/**
	 * Converts a view-relative point in place to page coordinates, truncating. contentX 500, pt.x
	 * 100 and scale 2 give 300; it always returns true.
	 */
	public final boolean toPageCoords(PointF pt) {
		int x = (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) ? ((int)((contentX - pt.x)/scale)*-1): (int)((contentX + pt.x)/scale);
		int y = (int)((contentY + pt.y)/scale);
		pt.x = x;
		pt.y = y;
		return true;
	}

	/**
	 * Returns -1 if x lies before the left bound, 1 if a page starting at x would pass the right
	 * bound, otherwise 0. Zoomed vertical mode adds a third of a page of slack on each side, so
	 * width 900 gives 300.
	 */
	public final int hitTestX(int x) {
		int cb  = (int)(contentBounds.top);
		int pb  = (int)(contentBounds.bottom);
		int lb  = (int)(contentBounds.left * scale);
		int rb  = (int)(contentBounds.right * scale);
		int spw = pageSize.width;

		if (zoomed && scrollDirection == PageView.ScrollDirection.VERTICAL) {
			lb -= spw/3;
			rb += spw/3;   
		}

		if (lb > x) return -1;
		if (rb < x + spw) return 1;
		return 0;
	}
	/**
	 * Same test on Y, with a third of a page of slack when zoomed and not vertical.
	 */
	public final int hitTestY(int y) {
		int cb  = (int)(contentBounds.left);
		int pb  = (int)(contentBounds.right);
		int lb  = (int)(contentBounds.top * scale);
		int rb  = (int)(contentBounds.bottom * scale);
		int sph = pageSize.height;

		if (zoomed && scrollDirection != PageView.ScrollDirection.VERTICAL) {
			lb -= sph/3;
			rb += sph/3;   
		}

		if (lb > y) return  -1;
		if (rb < y + sph) return  1;
		return 0;
	}

	/**
	 * Only VERTICAL counts as vertical; scrollDirection must be set first, since switching on null
	 * throws.
	 */
	public final boolean isVertical() {
		boolean isRet;
		switch (scrollDirection) {
		case HORIZONTAL:
			isRet = false;
			break;
		case VERTICAL:
			isRet = true;
			break;
		default:
			isRet = false;
			break;
		}
		return isRet;
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// その他のメソッド
	//-----------------------------------------------------------------------------------------------------------------------------
	public final void reset() {
		contentX = Float.MIN_VALUE;
		contentY = Float.MIN_VALUE;
		flingAnimator.cancel();
		flingAnimator.removeAllUpdateListeners();
		scrollAnimator.cancel();
		scrollAnimator.removeAllUpdateListeners();
		zoomed = false;
	}

	public final void resetPosition() {
		contentX = Float.MIN_VALUE;
		contentY = Float.MIN_VALUE;
		zoomed = false;
	}

	/**
	 * Visible area in page units; a width of 1000 at scale 2 spans 500.
	 */
	public final RectF getPageRect() {
		if (pageSize == null) return null;
		float left = getPageX();
		float right = left + pageSize.width/scale;
		float top = getPageY();
		float bottom = top + pageSize.height/scale;

		return new RectF(left, top, right, bottom);
	}
	/**
	 * Retargets the fling end only when pt is no farther from the current end than the fling still
	 * has to travel. With 400 left, a point 300 away is taken and one 500 away is ignored; in
	 * mirrored mode pt.x is negated in place.
	 */
	public final void setScrollerPosition(Point pt) {
		if (scroller == null) return;   
		if (pt == null)       return;   

		if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
			pt.x *= -1;
		}

		if (isVertical()) {
			int y0 = Math.abs(scroller.getClampedY() - scroller.getClampedFinalY());
			int y1 = Math.abs(scroller.getClampedFinalY() - pt.y);
			if (y0 < y1) {
				return;
			}
		}
		else {
			int x0 = Math.abs(scroller.getClampedX() - scroller.getClampedFinalX());
			int x1 = Math.abs(scroller.getClampedFinalX() - pt.x);
			if (x0 < x1) {
				return;     
			}
		}

		scroller.setFinalX(pt.x);
		scroller.setFinalY(pt.y);
	}   

	/**
	 * Only when zoomed in: the lock is needed if the scroll axis has no range, or forceEdge is
	 * set, while the cross axis has one.
	 */
	private boolean needsDirectionLock() {
		if (scale > 1) {
			if (isVertical()) {
				return (forceEdge || !hasVerticalRange()) && hasHorizontalRange();
			}
			else {
				return hasVerticalRange() && (forceEdge || !hasHorizontalRange());
			}
		}
		return false;
	}
	private boolean hasHorizontalRange() {
		return minScrollX < maxScrollX;
	}
	private boolean hasVerticalRange() {
		return minScrollY < maxScrollY;
	}

	/**
	 * The remaining extent is content size times scale minus position minus page size. It is
	 * stored as min(0, v) and max(0, v), so only one side is nonzero: width 3000, scale 1,
	 * contentX 1000 and page 1000 give maxScrollX 1000.
	 */
	public final void updateScrollBounds() {
		if (pageSize == null) return;

		float minX = 0.0f, maxX = 0.0f;
		minX = contentBounds.width() * scale - contentX - pageSize.width;
		if (minX == -1) minX = 0.0f;
		maxX = minX;
		minScrollX = Math.min(0.0f, minX);
		maxScrollX = Math.max(0.0f, maxX);

		float minY = 0.0f, maxY = 0.0f;
		minY = contentBounds.height() * scale - contentY - pageSize.height;   
		if (minY == -1) minY = 0.0f;
		maxY = minY;
		minScrollY = Math.min(0.0f, minY);
		maxScrollY = Math.max(0.0f, maxY); 
	}   
}
