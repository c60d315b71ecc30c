/*
 * Forwards every touch on a list to an OnListTouchListener chosen at attach time. The search tries
 * the target fragment, then the parent fragment, then the activity, and falls back to a do-nothing
 * listener. ListTouchListener returns false, so the touch still reaches the list for scrolling and
 * clicks.
 */
package jp.quatenex.linemanga.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public abstract class BaseSearchListTouchDetectFragment extends BaseInTabFragment {


	private OnListTouchListener touchListener;

	public interface OnListTouchListener {

		void onListTouched();
	}

	protected class ListTouchListener implements View.OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			notifyListTouched();
			return false;
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getTargetFragment() != null && getTargetFragment() instanceof OnListTouchListener) {
			touchListener = (OnListTouchListener) getTargetFragment();
		} else if (getParentFragment() != null && getParentFragment() instanceof OnListTouchListener) {
			touchListener = (OnListTouchListener) getParentFragment();
		} else if (getActivity() instanceof OnListTouchListener) {
			touchListener = (OnListTouchListener) getActivity();
		} else {
			touchListener = new OnListTouchListener() {

				@Override
				public final void onListTouched() {
					//Do nothing
				}
			};
		}
	}

	/**
	 * touchListener is set only in onAttach, so calling this before attach throws a
	 * NullPointerException.
	 */
	protected final void notifyListTouched() {
		touchListener.onListTouched();
	}
}
