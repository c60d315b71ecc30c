/*
 * Frame layout that keeps a checked flag and shows it through its drawable state, so a state-list
 * background or foreground can draw a checked look. toggle goes through setChecked, which
 * refreshes the drawable state only when the flag really changes. onCreateDrawableState then adds
 * state_checked while the flag is set.
 */
package com.milazo.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private boolean mChecked;
    
    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
	public void toggle() {
        setChecked(!mChecked);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
	}
	
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (isChecked()) {
            // Asks the parent for one extra slot so that mergeDrawableStates has room to append
            // state_checked after the inherited states.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

}
