/*
 * ViewPager that pages endlessly through a LoopPagerAdapter's real items. It starts at a copy near
 * the middle of the adapter's virtual range and reads the real item as the current index modulo
 * the real count. Its own page listener is the one registered with ViewPager; that listener
 * forwards each event to the caller's listener fields and jumps back toward the middle near the
 * range edges. setAdapter positions the pager through ViewPager's private setCurrentItemInternal,
 * found by reflection, and otherwise falls back to setCurrentItem plus a posted PageLoadRunnable.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 無限スクロールが可能な ViewPager
 * {@link LoopPagerAdapter} or その派生クラスと組み合わせる
 */
public class LoopViewPager extends ViewPager {

	/**
	 * Null until setAdapter receives a LoopPagerAdapter; the listener and runnable classes read it
	 * directly.
	 */
	LoopPagerAdapter loopAdapter;
	/**
	 * Caller's listener, stored by the overridden setOnPageChangeListener instead of being
	 * registered with ViewPager; the internal listener calls it first.
	 */
	ViewPager.OnPageChangeListener externalPageChangeListener;
	/**
	 * Second forwarding target, set only through setInternalPageChangeListener and called after
	 * the external one.
	 */
	LoopViewPager$OnPageChangeListener internalPageChangeListener;

	private LoopViewPager$OnAdapterChangeListener adapterChangeListener;

	private ViewPager.OnPageChangeListener internalPageListener = new LoopViewPager$InternalPageListener(this);

	public LoopViewPager(Context context) {
		super(context);
		init();
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Stays null if ViewPager declares no such method, which sends setAdapter down its fallback
	 * path.
	 */
	private Method setCurrentItemInternalMethod;

	private void init() {
		Class params[] = {int.class, boolean.class, boolean.class};

		try {
			// Looked up on ViewPager.class rather than getClass(), because getDeclaredMethod finds
			// only methods declared by that exact class.
			setCurrentItemInternalMethod = ViewPager.class.getDeclaredMethod("setCurrentItemInternal", params);
			setCurrentItemInternalMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
		}
		// Must go through super: the override below would only store the listener in
		// externalPageChangeListener.
		super.setOnPageChangeListener(internalPageListener);
	}

	// ViewPager の setCurrentItem をスクロールなしで直接呼ぶ
	void setCurrentItemDirectly(int item) {
		super.setCurrentItem(item, false);
	}

	// ViewPager の getCurrentItem を直接呼ぶ
	int getCurrentItemDirectly() {
		return super.getCurrentItem();
	}

	// 次のレイアウト時に onPageScrolled を呼ぶ
	void notifyPageScrolledOnLayout(int position) {
		ViewTreeObserver observer = getViewTreeObserver();
		// The new listener removes itself after firing once, so each call yields a single report.
		observer.addOnGlobalLayoutListener(new LoopViewPager$GlobalLayoutListener(this, observer, position));
	}

	/**
	 * Current index reduced modulo the real count: item 499 with 3 real items is real item 1.
	 * Returns 0 when there is no adapter or no real items.
	 */
	public int getRealCurrentItem() {
		if (loopAdapter == null || loopAdapter.getRealCount() == 0) {
			return 0;
		} else {
			return super.getCurrentItem() % loopAdapter.getRealCount();
		}
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);

		// Captured before loopAdapter is replaced, so the change listener can be given the
		// previous adapter.
		PagerAdapter old_loopAdapter = (PagerAdapter) loopAdapter;
		try {
			// A null adapter passes this cast and leaves nothing to position.
			loopAdapter = (LoopPagerAdapter) adapter;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(PagerAdapter.class.getSimpleName()
					+ " must be " + LoopPagerAdapter.class.getSimpleName());
		}
		if (loopAdapter == null) {
			return;
		}
		// Copy of real item 0 at or just below the middle, plus the current real item: count 1000,
		// real count 3 and real item 1 give 500 - 2 + 1 = 499.
		final int position;
		if (loopAdapter.getRealCount() > 0) {
			position = (adapter.getCount() / 2) - (adapter.getCount() / 2) % loopAdapter.getRealCount() + getRealCurrentItem();
		} else {
			position = (adapter.getCount() / 2) + getRealCurrentItem();
		}

		boolean ok = false;
		if (setCurrentItemInternalMethod != null) {
			try {
				// Moves without smooth scroll, with the third argument forcing the move; the path
				// counts as done only if no exception is thrown.
				setCurrentItemInternalMethod.invoke(this, position, false, true);
				ok = true;
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}

		if (ok) {
			// Reports the new position with zero offset straight away; the fallback path defers
			// this report to the next layout through PageLoadRunnable.
			onPageScrolled(position, 0, 0);
		} else {
			super.setCurrentItem(position, false);

			post(new LoopViewPager$PageLoadRunnable(this, adapter));
		}

		// Setting the same adapter instance again is not reported; only a different reference
		// triggers the callback.
		if (adapterChangeListener != null) {
			if (old_loopAdapter != adapter) {
				adapterChangeListener.onAdapterChanged(old_loopAdapter, adapter);
			}
		}
	}

	protected void setInternalPageChangeListener(LoopViewPager$OnPageChangeListener listener) {
		internalPageChangeListener = listener;
	}

	/**
	 * Smooth-scrolls to the nearest copy of a real item, in whichever direction is shorter. With 5
	 * real items at index 500 (real 0), target 4 gives offset 4; that exceeds 5 / 2, so it becomes
	 * -1 and the pager scrolls to 499. The adapter must be set and have a nonzero real count,
	 * since the offset uses that count as a modulus.
	 */
	public void setNearestCurrentItem(int itemPosition) {
		int curpos = super.getCurrentItem();
		int real = itemPosition - super.getCurrentItem() % loopAdapter.getRealCount();

		if (Math.abs(real) > loopAdapter.getRealCount() / 2) {
			if (real < 0) {
				real = real + loopAdapter.getRealCount();
			} else {
				real = real - loopAdapter.getRealCount();
			}
		}

		real = real + curpos;

		setCurrentItem(real, true);
	}

	protected void setOnAdapterChangeListener(LoopViewPager$OnAdapterChangeListener listener) {
		adapterChangeListener = listener;
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// Replaces only the forwarded listener; ViewPager keeps internalPageListener, which passes
		// events on to this one.
		externalPageChangeListener = listener;
	}

}
