/*
 * A ViewPager whose touch swiping can be switched off. While canSwiped is false it neither
 * intercepts nor handles touches, so pages change only through setCurrentItem. Swiping is on by
 * default.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SuppressionViewPager extends ViewPager {
	private boolean canSwiped;

	public SuppressionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		canSwiped = true;
	}

	public void setCanSwiped(boolean canSwiped) {
		this.canSwiped = canSwiped;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canSwiped) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canSwiped) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

}
