/*
 * Makes a ViewPager loop over a small set of real pages by showing a large adapter count and
 * mapping each item to a real page as item % getRealCount(). A single internal listener,
 * registered in init(), receives every page event, passes it to the user and internal listeners,
 * and then jumps without animation from items near either edge to an equal copy near the middle.
 * setAdapter starts at the middle copy of the current real page, and setNearestCurrentItem scrolls
 * by the shortest way round the loop.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

/**
 * 临近界限时,从头开始循环显示页码 并提供了设置当前页的方法可以使用最短方向切换
 */
public class LoopStoreViewPager extends ViewPager {

	/**
	 * Stored by setOnPageChangeListener in place of registering it with ViewPager, so the looping
	 * listener stays the only one ViewPager calls.
	 */
	private ViewPager.OnPageChangeListener userPageChangeListener;
	private jp.quatenex.linemanga.android.ui.LoopStoreViewPager.OnPageChangeListener internalPageChangeListener;
	private OnAdapterChangeListener adapterChangeListener;

	private BaseLoopViewPagerAdapter adapter;

	// 用于业务逻辑的viewpagre变化监听器
	private ViewPager.OnPageChangeListener loopPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			if (userPageChangeListener != null) {
				userPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
            if (internalPageChangeListener != null) {
                internalPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
		}

		@Override
		public void onPageSelected(final int position) {
			if (userPageChangeListener != null) {
				userPageChangeListener.onPageSelected(position);
			}

            if (internalPageChangeListener != null) {
                internalPageChangeListener.onPageSelected(position);
            }

			if (adapter != null && adapter.getRealCount() > 0) {
				int count = adapter.getCount();
				int realcount = adapter.getRealCount();
				// Item 1 is next to the low edge, so jump without animation to its copy at the
				// middle. With count 100 and real count 3: 1 + 50 - 50 % 3 = 49, and 49 % 3 equals
				// 1 % 3, so the same real page stays shown.
				if (position == 1) {
                    int pos = 1 + count / 2 - count / 2 % realcount;
                    LoopStoreViewPager.super.setCurrentItem(pos, false);
				} else if (position == count - 2) {
					// Jumps from the last-but-one item to a copy lower down. With count 100 and
					// real count 3: 98 - 48 = 50, and both 50 and 98 give 2 % 3, so the shown page
					// is unchanged. The jump is posted so it runs after the current selection has
					// been handled.
					final int pos = position - (count / 2 - count / 2 % realcount);
                    post(new Runnable() {

                        @Override
                        public void run() {
                            LoopStoreViewPager.super.setCurrentItem(pos, false);
                        }
                    });
				}
			}

		}

		@Override
		public void onPageScrollStateChanged(final int state) {
			if (userPageChangeListener != null) {
				userPageChangeListener.onPageScrollStateChanged(state);
			}

            if (internalPageChangeListener != null) {
                internalPageChangeListener.onPageScrollStateChanged(state);
            }

            // Skipped when there is no adapter or it has no real pages, so realcount is never zero
            // in the modulo.
            if (state == SCROLL_STATE_IDLE && adapter != null && adapter.getRealCount() > 0) {
                // Once scrolling settles on item 2, move to its copy at the middle, as for item 1.
                if (LoopStoreViewPager.super.getCurrentItem() == 2) {
                    int count = adapter.getCount();
                    int realcount = adapter.getRealCount();
                    int pos = 2 + count / 2 - count / 2 % realcount;
                    LoopStoreViewPager.super.setCurrentItem(pos, false);
                }
            }
		}
	};

	public LoopStoreViewPager(final Context context) {
		super(context);
		init();
	}

    public LoopStoreViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	private void init() {
		// Calls super directly because the override below only stores listeners and would not
		// register this one with ViewPager.
		super.setOnPageChangeListener(loopPageChangeListener);
	}

	@Override
	public void setAdapter(final PagerAdapter adapter) {
		super.setAdapter(adapter);

		try {
            // A null adapter passes the cast and leaves this view without looping.
            this.adapter = (BaseLoopViewPagerAdapter) adapter;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(PagerAdapter.class.getSimpleName() + " must be "
					+ LoopPagerAdapter.class.getSimpleName());
		}

		if (this.adapter == null) {
			return;
		}

		// Picks the middle copy of the current real page. With count 100, real count 3 and real
		// item 1: 50 - 2 + 1 = 49.
		int curr = this.adapter.getRealCount() > 0 ? adapter.getCount() / 2 - adapter.getCount() / 2 % this.adapter.getRealCount() + getRealCurrentItem() : adapter
				.getCount() / 2 + getRealCurrentItem();
        super.setCurrentItem(curr, false);

		post(new Runnable() {
			@Override
			public void run() {
				final int position = LoopStoreViewPager.this.adapter.getRealCount() > 0 ? adapter.getCount() / 2 - adapter.getCount() / 2 % LoopStoreViewPager.this.adapter.getRealCount() + getRealCurrentItem()
						: adapter.getCount() / 2 + getRealCurrentItem();

				// Steps without animation from position - 2 - getOffscreenPageLimit() up to
				// position - 2, then to position itself. With a limit of 1 that is position - 3,
				// position - 2, then position.
				for (int i = getOffscreenPageLimit(); i >= 0; i--) {
                    LoopStoreViewPager.super.setCurrentItem(position - 2 - i, false);
				}

				LoopStoreViewPager.super.setCurrentItem(position, false);

				final ViewTreeObserver observer = getViewTreeObserver();
				// Runs once after the next layout, removing itself first, then reports the page at
				// offset 0.
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (observer.isAlive()) {
							observer.removeGlobalOnLayoutListener(this);
						}
						onPageScrolled(position, 0, 0);
					}
				});
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
		this.userPageChangeListener = listener;
	}

	protected void setInternalPageChangeListener(jp.quatenex.linemanga.android.ui.LoopStoreViewPager.OnPageChangeListener internalPageChangeListener) {
        this.internalPageChangeListener = internalPageChangeListener;
    }

    protected void setOnAdapterChangeListener(final OnAdapterChangeListener listener) {
		this.adapterChangeListener = listener;
	}

	/**
	 * Maps the shown item to its real page, for example item 49 with 3 real pages gives 1. Returns
	 * 0 when there is no adapter or it is empty.
	 */
	public int getRealCurrentItem() {
		if (adapter == null || adapter.getRealCount() == 0) {
			return 0;
		} else {
			return super.getCurrentItem() % adapter.getRealCount();
		}
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}


	/**
	 * Requires an adapter with at least one real page, since it divides by the real count. It
	 * moves by the smaller signed offset. With 5 real pages, current item 50 (real 0) and target
	 * 4, off is 4, which is more than 2, so it becomes -1 and the pager animates to 49, which is
	 * real page 4.
	 */
	public void setNearestCurrentItem(final int item) {
		int cur = super.getCurrentItem();
		int off = item - super.getCurrentItem() % adapter.getRealCount();
		if (Math.abs(off) > adapter.getRealCount() / 2) {
			if (off < 0) {
				off += adapter.getRealCount();
			} else {
				off -= adapter.getRealCount();
			}
		}
        setCurrentItem(cur + off, true);
	}

	protected interface OnAdapterChangeListener {

	}

	protected interface OnPageChangeListener extends ViewPager.OnPageChangeListener {

	}

}
