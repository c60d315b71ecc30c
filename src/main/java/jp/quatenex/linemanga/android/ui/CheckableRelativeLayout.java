/*
 * A RelativeLayout that implements Checkable by keeping a flag and adding Android's checked state
 * to its drawable state. This lets a row background selector show checked.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = {  
	        android.R.attr.state_checked  
	};  
	
	public CheckableRelativeLayout(Context context) {
		super(context);
	}
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private boolean checked;
	
	@Override
	public void toggle() {
		setChecked(!checked);
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}
	
	@Override
	public void setChecked(boolean checked) {
		// Setting the current value again skips the drawable refresh.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		if (isChecked()) {
			// The array is built with one spare slot, which the merge fills with state_checked
			// when checked.
			int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
			return drawableState;
		} else {
			return super.onCreateDrawableState(extraSpace);
		}
	}
}
