/*
 * Shows one text tab per ViewPager page in a horizontally scrolling strip and keeps the strip and
 * the pager in step. setViewPager registers this view as the pager's page change listener and
 * builds the tabs from the adapter titles. Pager callbacks update the strip, then pass on to the
 * listener set with setOnPageChangeListener. Tapping a tab moves the pager and, one frame later,
 * smooth-scrolls the strip; scrollEnabled keeps page-scroll callbacks from moving the strip until
 * the pager settles. onMeasure sets maxTabWidth, which each TabView reads when it measures itself.
 */
package jp.quatenex.linemanga.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.utils.Utils;

public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
	/**
	 * IcsLinearLayout reads these attributes; their positions 0, 1 and 2 are the indices it passes
	 * to the TypedArray getters.
	 */
	private static final int[] DIVIDER_ATTRS = { android.R.attr.divider, android.R.attr.showDividers, android.R.attr.dividerPadding };

	private final IcsLinearLayout tabContainer;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageChangeListener;
	private OnTabSelectedListener tabSelectedListener;

	/**
	 * Widest a tab may measure, or -1 for no limit; recomputed on every measure of the indicator.
	 */
	private int maxTabWidth;
	/**
	 * Page last chosen through setCurrentItem; it is kept when a different pager is bound.
	 */
	private int selectedPage;

	public interface OnTabSelectedListener {

	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabContainer = new IcsLinearLayout(context);
		tabContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(tabContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
		this.tabSelectedListener = onTabSelectedListener;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With an exact width, the tab row is stretched to at least the viewport width.
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		setFillViewport(lockedExpanded);

		final int childCount = tabContainer.getChildCount();
		// Caps apply only with two or more tabs and a bounded width: with three or more tabs each
		// may take 80% of the width, and with two each takes half. For a width of 1000 pixels that
		// is 800 or 500.
		if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			if (childCount > 2) {
				maxTabWidth = (int) ((MeasureSpec.getSize(widthMeasureSpec)) * 0.8f);
			} else {
				maxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}
		} else {
			maxTabWidth = -1;
		}

		final int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int newWidth = getMeasuredWidth();

		// A width change moves the tab positions, so the current tab is selected again.
		if (lockedExpanded && oldWidth != newWidth) {
			setCurrentItem(selectedPage);
		}
	}

	/**
	 * Pending scroll to a tapped tab; it clears itself when it runs.
	 */
	Runnable scrollRunnable;
	/**
	 * False from a tab tap until the pager settles on the selected page, so onPageScrolled leaves
	 * the strip alone in between.
	 */
	private boolean scrollEnabled = true;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A scroll that was still pending at detach is posted again on reattach;
		// onDetachedFromWindow removes it so it does not run while detached.
		if (scrollRunnable != null) {
			post(scrollRunnable);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrollRunnable != null) {
			removeCallbacks(scrollRunnable);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageChangeListener != null) {
			pageChangeListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (scrollEnabled) {
			final View selectedChild = tabContainer.getChildAt(position);

			if (selectedChild != null) {
				// Scrolls the strip by the same fraction of the tab width, plus one divider, that
				// the pager has moved between pages.
				scrollTo(selectedChild.getLeft() + (int) ((selectedChild.getWidth() + tabContainer.dividerWidth) * positionOffset), 0);

				// Moves the highlight at a threshold that depends on direction. Going from
				// selected page 2 towards 3, it moves at offset 0.6, since 2 + 0.6 + 0.4 = 3.
				// Coming back from page 3 to 2, it stays on 3 until the offset drops below 0.4.
				setSelectedTab((int) (position + positionOffset + ((selectedPage == position) ? 0.4f : 0.6f)));
			}
		}

		// Settling on the selected page with no offset ends the pause started by a tab tap.
		if (position == selectedPage && positionOffsetPixels == 0) {
			scrollEnabled = true;
		}

		if (pageChangeListener != null) {
			pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(final int position) {
		// Sets the pager's item and the tab highlight again, then tells the outside listener.
		setCurrentItem(position);
		if (pageChangeListener != null) {
			pageChangeListener.onPageSelected(position);
		}
	}

	public void setViewPager(ViewPager view) {
		// Binding the same pager twice does nothing, so its tabs are not rebuilt.
		if (this.viewPager == view) {
			return;
		}
		if (this.viewPager != null) {
			// The previous pager stops reporting to this view before the new one takes over.
			this.viewPager.setOnPageChangeListener(null);
		}
		final PagerAdapter adapter = view.getAdapter();
		if (adapter == null) {
			// Binding fails at once when the pager has no adapter, since the tabs are built from
			// it.
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}

		this.viewPager = view;
		view.setOnPageChangeListener(this);
		populateTabs();
	}

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final TabView tabView = (TabView) v;
			final int newSelected = tabView.tabIndex;

			// Set before the page changes, so the pager's scroll callbacks do not drag the strip
			// while the posted smooth scroll is pending.
			scrollEnabled = false;
			viewPager.setCurrentItem(newSelected, true);

			// Scroll to the tapped tab on a later frame
			final View child = tabContainer.getChildAt(newSelected);
			// A newer tap replaces any scroll that is still waiting to run.
			if (scrollRunnable != null) {
				removeCallbacks(scrollRunnable);
			}
			scrollRunnable = new Runnable() {
				@Override
				public void run() {
					// Read when the runnable runs, after layout, so the tab's left edge is
					// current.
					final int scrollPos = child.getLeft();
					smoothScrollTo(scrollPos, 0);

					scrollRunnable = null;
				}
			};
			post(scrollRunnable);
			if (tabSelectedListener != null) {
				final OnTabSelectedListener listener = tabSelectedListener;
			}
		}
	};

	private void populateTabs() {
		// Tabs are rebuilt from scratch each time a new pager is bound.
		tabContainer.removeAllViews();

		final PagerAdapter adapter = viewPager.getAdapter();
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);

			TabView tabView = new TabView(getContext());
			// This index is what a tap passes to the pager.
			tabView.tabIndex = i;
			tabView.setFocusable(true);
			tabView.setOnClickListener(tabClickListener);
			tabView.setText(title);
			Utils.setBackgroundTileRepeat(tabView);

			tabContainer.addView(tabView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		}
		// Keep the selected page within the new tab count
		if (count > 0 && selectedPage >= count) {
			selectedPage = count - 1;
		}
		setCurrentItem(selectedPage);
		requestLayout();
	}

	public void setCurrentItem(int position) {
		// Throws until setViewPager has been called.
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		selectedPage = position;
		viewPager.setCurrentItem(position);

		setSelectedTab(position);
	}

	private void setSelectedTab(int position) {
		final int tabCount = tabContainer.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = tabContainer.getChildAt(i);
			// Exactly one tab is selected, or none when position is out of range.
			final boolean isSelected = (i == position);
			child.setSelected(isSelected);
		}
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	@SuppressLint("ViewConstructor")
	static class IcsLinearLayout extends LinearLayout {
		@SuppressLint("InlinedApi")
		public IcsLinearLayout(Context context) {
			super(context);

			// Divider settings come from the theme's tabPageIndicatorStyle; showDividers defaults
			// to middle dividers only.
			final TypedArray a = context.obtainStyledAttributes(null, DIVIDER_ATTRS, R.attr.tabPageIndicatorStyle, 0);
			setDividerDrawable(a.getDrawable(0));
			dividerPadding = a.getDimensionPixelSize(2, 0);
			showDividers = a.getInteger(1, SHOW_DIVIDER_MIDDLE);
			a.recycle();
		}

		private Drawable divider;
		private int dividerWidth;
		private int dividerHeight;
		private int showDividers;
		private int dividerPadding;

		@Override
		public void setDividerDrawable(Drawable divider) {
			if (divider == this.divider) {
				return;
			}
			this.divider = divider;
			if (divider != null) {
				dividerWidth = divider.getIntrinsicWidth();
				dividerHeight = divider.getIntrinsicHeight();
			} else {
				dividerWidth = 0;
				dividerHeight = 0;
			}
			// With no divider, the layout skips onDraw.
			setWillNotDraw(divider == null);
			requestLayout();
		}

		@Override
		protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
			// Each divider becomes a leading margin on the child after it, so LinearLayout leaves
			// room for the divider while measuring.
			final int index = indexOfChild(child);
			final int orientation = getOrientation();
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
			if (hasDividerBefore(index)) {
				if (orientation == VERTICAL) {
					params.topMargin = dividerHeight;
				} else {
					params.leftMargin = dividerWidth;
				}
			}
			final int count = getChildCount();
			if (index == count - 1 && hasDividerBefore(count)) {
				if (orientation == VERTICAL) {
					params.bottomMargin = dividerHeight;
				} else {
					params.rightMargin = dividerWidth;
				}
			}
			super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Each divider is drawn in the space left by that margin, just before its child.
			if (divider != null) {
				final int orientation = getOrientation();

				if (orientation == VERTICAL) {
					final int childCount = getChildCount();
					for (int i = 0; i < childCount; i++) {
						final View child = getChildAt(i);
						if (child != null && child.getVisibility() != GONE && hasDividerBefore(i)) {
							final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
							final int top = child.getTop() - params.topMargin;
							drawHorizontalDivider(canvas, top);
						}
					}
					if (hasDividerBefore(childCount)) {
						final View child = getChildAt(childCount - 1);
						int bottom = 0;
						if (child == null) {
							bottom = getHeight() - getPaddingBottom() - dividerHeight;
						} else {
							bottom = child.getBottom();
						}
						drawHorizontalDivider(canvas, bottom);
					}
				} else {
					final int childCount = getChildCount();
					for (int i = 0; i < childCount; i++) {
						final View child = getChildAt(i);
						if (child != null && child.getVisibility() != GONE && hasDividerBefore(i)) {
							final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
							final int left = child.getLeft() - params.leftMargin;
							drawVerticalDivider(canvas, left);
						}
					}
					if (hasDividerBefore(childCount)) {
						final View child = getChildAt(childCount - 1);
						int right = 0;
						if (child == null) {
							right = getWidth() - getPaddingRight() - dividerWidth;
						} else {
							right = child.getRight();
						}
						drawVerticalDivider(canvas, right);
					}
				}
			}
			super.onDraw(canvas);
		}

		private void drawHorizontalDivider(Canvas canvas, int top) {
			divider.setBounds(getPaddingLeft() + dividerPadding, top, getWidth() - getPaddingRight() - dividerPadding, top + dividerHeight);
			divider.draw(canvas);
		}

		private void drawVerticalDivider(Canvas canvas, int left) {
			divider.setBounds(left, getPaddingTop() + dividerPadding, left + dividerWidth, getHeight() - getPaddingBottom() - dividerPadding);
			divider.draw(canvas);
		}

		/**
		 * No divider goes before the first child or after the last. A middle divider appears only
		 * when SHOW_DIVIDER_MIDDLE is set and some earlier child is not GONE.
		 */
		private boolean hasDividerBefore(int childIndex) {
			final int count = getChildCount();
			if (childIndex == 0 || childIndex == count) {
				return false;
			}
			if ((showDividers & SHOW_DIVIDER_MIDDLE) != 0) {
				boolean hasVisibleViewBefore = false;
				for (int i = childIndex - 1; i >= 0; i--) {
					if (getChildAt(i).getVisibility() != GONE) {
						hasVisibleViewBefore = true;
						break;
					}
				}
				return hasVisibleViewBefore;
			}
			return false;
		}
	}

	/**
	 * Tab label that is narrowed to maxTabWidth when its natural width is larger.
	 */
	class TabView extends TextView {
		int tabIndex;

		public TabView(Context context) {
			super(context, null, R.attr.tabPageIndicatorTabStyle);
			setGravity(Gravity.CENTER);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (TabPageIndicator.this.maxTabWidth > 0 && getMeasuredWidth() > TabPageIndicator.this.maxTabWidth) {
				// Measured a second time with exactly the cap as its width.
				super.onMeasure(MeasureSpec.makeMeasureSpec(TabPageIndicator.this.maxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}
	}

}
