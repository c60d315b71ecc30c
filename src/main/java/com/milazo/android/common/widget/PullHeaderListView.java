/*
 * List view with a pull-down header. Row 0 acts as the header, and the list starts at position 1
 * so that the header is hidden. A pull state moves between none, arrow, flip and refreshing.
 * During a touch scroll, onScroll compares the first child's top and bottom against headerHeight
 * to choose flip or arrow. In the flip state, onTouchEvent sets the header's top padding from the
 * finger travel on move events. On release it either enters refreshing, or resets and may scroll
 * the header back out of view. The view registers itself as its own scroll listener and forwards
 * both scroll callbacks to the listener a caller sets.
 */
package com.milazo.android.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullHeaderListView extends ListView implements AbsListView.OnScrollListener {
	static final String TAG = PullHeaderListView.class.getName();
	
	private final static int PULL_STATE_NONE = 1;
	private final static int PULL_STATE_ARROW = 2;
	private final static int PULL_STATE_FLIP = 3;
	private final static int PULL_STATE_REFRESHING = 4;

	private int headerHeight;
	private RotateAnimation flipAnimation;
	private RotateAnimation reverseFlipAnimation;
	private View headerView;
	/**
	 * Computed in onScroll. Used on release when getLastVisiblePosition reports a negative value.
	 */
	private int lastVisiblePosition;
	/**
	 * Set when a fling reaches the top, so later fling callbacks keep jumping back to position 1.
	 * Cleared on every touch event and when scrolling goes idle.
	 */
	private boolean forceSelectFirst;
	private int scrollState;
	private int pullState;
	/**
	 * Y of the last ACTION_DOWN, which is the origin for the pull distance.
	 */
	private int touchStartY;
	/**
	 * Header top padding that resetHeaderPadding restores.
	 */
	private int restPaddingTop;
	
	private OnScrollListener scrollListener;
	OnPullHeaderListener pullHeaderListener;

	public PullHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAnimations();
	}

	public PullHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initAnimations();
	}

	private void initAnimations() {
		flipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipAnimation.setInterpolator(new LinearInterpolator());
		flipAnimation.setDuration(250);
		flipAnimation.setFillAfter(true);
		
		reverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseFlipAnimation.setInterpolator(new LinearInterpolator());
		reverseFlipAnimation.setDuration(250);
		reverseFlipAnimation.setFillAfter(true);

		pullState = PULL_STATE_NONE;
		// Calls the superclass directly, because the override below only stores a caller's
		// listener and this view must get the callbacks itself to track the pull state.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		
		if (adapter != null && adapter.getCount() > 0) {
			resetState();
			// Selects position 1 so that the header row at position 0 starts off screen.
			setSelection(1);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Keeps the caller's listener for forwarding and leaves this view registered as the list's
		// listener.
		scrollListener = l;
	}

	public void setOnPullHeaderListener(OnPullHeaderListener listener) {
		this.pullHeaderListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y;
		int historyLength;
		double buf;
		
		y = (int)ev.getY();
		
		// Any touch event ends the fling-back-to-first behaviour.
		forceSelectFirst = false;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartY = y;
			break;
		case MotionEvent.ACTION_UP:
			// スクロールバー復帰
			if (!isVerticalScrollBarEnabled()) {
				setVerticalScrollBarEnabled(true);
			}
			
			// Acts only when the header row is on screen, no refresh is running and there is a
			// child to inspect.
			if (getFirstVisiblePosition() == 0 && pullState != PULL_STATE_REFRESHING && getChildCount() > 0) {
				headerView = getChildAt(0);
				// Releasing in the flip state while the header is fully shown starts refreshing
				// and puts the header padding back.
				if ((headerView.getBottom() >= headerHeight ||
						headerView.getTop() >= 0) &&
						pullState == PULL_STATE_FLIP) {
					pullState = PULL_STATE_REFRESHING;
					resetHeaderPadding();
					pullState = PULL_STATE_REFRESHING;
					
					if (pullHeaderListener != null) {
						Handler handler = getHandler();
						if (handler != null) {
							handler.postDelayed(new Runnable(){
								@Override
								public void run() {
								}
							}, 50);
						}
					}
				}
				else if (headerView.getBottom() > 1) {
					resetState();
					// 上部のを見せるか、下部のを見せるか
					boolean isDownShow = false;
					if (getAdapter() != null) {
						int firstPosition = getFirstVisiblePosition();
						int lastPosition = 0;
						if (getLastVisiblePosition() < 0) {
							lastPosition = lastVisiblePosition;
						} else {
							lastPosition = getLastVisiblePosition();
						}
						
						int count = getAdapter().getCount();
						
						// When the last adapter item is visible as well, isDownShow becomes true
						// and no scroll follows.
						if (firstPosition >= 0 && count -1 <= lastPosition) {
							isDownShow = true;
						}
					} else {
						isDownShow = true;
					}
					if (!isDownShow) {
						// Scrolls by the header's bottom edge over one second, which moves it just
						// out of view.
						smoothScrollBy(headerView.getBottom(), 1000);
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Applies each batched historical sample in turn. The header moves only in the flip
			// state, and headerView must already have been set by onScroll.
			historyLength = ev.getHistorySize();
			for (int i = 0; i < historyLength; i++) {
				if (pullState == PULL_STATE_FLIP) {
					if (isVerticalScrollBarEnabled()) {
						setVerticalScrollBarEnabled(false);
					}
					
					// Example: 204 px of travel with headerHeight 34 gives 170. Dividing by 1.7
					// gives a top padding of 100, so the header trails the finger.
					buf = (int)ev.getHistoricalY(i) - touchStartY - headerHeight;
					buf /= 1.7;
					headerView.setPadding(headerView.getPaddingLeft(), (int)buf, headerView.getPaddingRight(), headerView.getPaddingBottom());
				}
			}
			break;
		}

		// Every event still reaches the list's own handling, so normal scrolling goes on.
		return super.onTouchEvent(ev);
	}

	private void resetHeaderPadding() {
		headerView.setPadding(
				headerView.getPaddingLeft(), 
				restPaddingTop, 
				headerView.getPaddingRight(), 
				headerView.getPaddingBottom());
	}

	private void resetState() {
		// Does nothing when already idle, so repeated calls leave the header padding alone.
		if (pullState != PULL_STATE_NONE) {
			pullState = PULL_STATE_NONE;
			resetHeaderPadding();
			if (pullHeaderListener != null && getAdapter() != null) {
				getFirstVisiblePosition();
				getLastVisiblePosition();
				getAdapter().getCount();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Kept for the release handling in onTouchEvent.
		lastVisiblePosition  = firstVisibleItem + visibleItemCount - 1;
		
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL && pullState != PULL_STATE_REFRESHING) {
			if (firstVisibleItem == 0) {
				headerView = getChildAt(0);
				// Chooses flip once the header bottom reaches 1.5 times headerHeight or its top is
				// on screen, and the arrow state otherwise.
				if (headerView.getBottom() >= headerHeight * 1.5 ||
						headerView.getTop() >= 0 ||
						headerView.getBottom() >= headerHeight * 1.5) {
					pullState = PULL_STATE_FLIP;
				}
				else if (headerView.getBottom() >= headerHeight * 1.5 ||
						headerView.getTop() < 0 ||
						headerView.getBottom() < headerHeight * 1.5) {
					pullState = PULL_STATE_ARROW;
				}
			}
			else {
				resetState();
			}
		}
		else if (scrollState == SCROLL_STATE_FLING &&
				firstVisibleItem == 0 && pullState != PULL_STATE_REFRESHING) {
			// A fling that reaches the header jumps back to position 1 and hides it again.
			forceSelectFirst = true;
			setSelection(1);
		}
		else if (forceSelectFirst &&
				scrollState == SCROLL_STATE_FLING) {
			setSelection(1);
		}
		
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Idle ends the fling-back behaviour.
		if (this.scrollState == SCROLL_STATE_IDLE) {
			forceSelectFirst = false;
		}
		
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public RotateAnimation getFlipAnimation() {
		return flipAnimation;
	}
	
	public RotateAnimation getReverseFlipAnimation() {
		return reverseFlipAnimation;
	}

	/**
	 * Type accepted by setOnPullHeaderListener. It declares no methods.
	 */
	public interface OnPullHeaderListener {
	}
}
