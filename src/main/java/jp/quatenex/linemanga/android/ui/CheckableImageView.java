/*
 * An ImageView that implements Checkable by holding a flag and adding Android's checked state to
 * its drawable state, so state-list drawables can draw a checked look.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {

	private static final int[] CHECKED_STATE_SET = {  
	        android.R.attr.state_checked  
	};  
	
	public CheckableImageView(Context context) {
		super(context);
	}
	
	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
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
		// The drawable state is refreshed only on a real change, which rebuilds it through
		// onCreateDrawableState.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		if (isChecked()) {
			// One extra slot is requested so mergeDrawableStates has room to append state_checked.
			int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
			return drawableState;
		} else {
			return super.onCreateDrawableState(extraSpace);
		}
	}

}
