/*
 * Applies the same direction and streak rules as the RecyclerView variant to an AbsListView. Here
 * the end of the list is detected as firstVisibleItem + visibleItemCount equal to the adapter
 * count. A touch scroll that starts with the list at its top, among the first threshold items,
 * posts pendingRunnable. That calls onScrollSettled, but only if no onScroll or cancel removes it
 * before the message queue runs it.
 */
package jp.quatenex.linemanga.android.ui;

import android.widget.AbsListView;

public abstract class NavBarHookScrollListener implements AbsListView.OnScrollListener {

	private Runnable pendingRunnable = new Runnable() {

		@Override
		public void run() {
			onScrollSettled();
		}
	};
	private AbsListView postedView;
	private int scrollCount;
	private int threshold;

	private int lastFirstVisible;
	private int lastTop;
	
	public NavBarHookScrollListener(int threshold) {
		this.threshold = threshold;
		reset();
	}

	/**
	 * Removes the pending callback only from the view most recently posted to.
	 */
	public final void cancel() { if (postedView != null) postedView.removeCallbacks(pendingRunnable); }

	public final void reset() {
		lastFirstVisible = -1;
		lastTop = 0;
		scrollCount = 0;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view.getChildCount() == 0) {
			return;
		}

		// Every real scroll event drops the pending settle callback, so onScrollSettled fires only
		// when a touch at the top produces no movement first.
		view.removeCallbacks(pendingRunnable);
		int direction = 0;

		if (firstVisibleItem > lastFirstVisible) {
			direction = 1;
		} else if (firstVisibleItem < lastFirstVisible) {
			direction = -1;
		} else {
			int currentTop = view.getChildAt(0).getTop();
			int offset = lastTop - currentTop;
			direction = offset > 0 ? 1 : offset < 0 ? -1 : 0;
		}

		if (direction == -1) {
			if (scrollCount > 0) {
				scrollCount = 0;
			}

			scrollCount--;

			if (firstVisibleItem == 0) {
				if (view.getChildAt(0).getTop() <= view.getPaddingTop()
						&& view.getChildAt(0).getTop() >= view.getPaddingTop() - 20) {
					onTopReached();
				}
			}

		} else if (direction == 1) {
			// Forward events while the last item is visible add nothing to the streak.
			if (firstVisibleItem + visibleItemCount != view.getAdapter()
					.getCount()) {
				if (scrollCount < 0) {
					scrollCount = 0;
				}

				scrollCount++;
				if (scrollCount >= 4) {
					onBottomReached();
				}
			}

		}

		lastFirstVisible = firstVisibleItem;
		lastTop = view.getChildAt(0).getTop();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			// The settle check applies only while the first visible position is below threshold.
			if (view.getFirstVisiblePosition() < threshold) {
				if (view.getChildAt(0).getTop() == view.getPaddingTop()) {
					postedView = view;
					view.post(pendingRunnable);
				}
			}
		}
	}

	public abstract void onTopReached();

	public abstract void onBottomReached();

	public abstract void onScrollSettled();
}
