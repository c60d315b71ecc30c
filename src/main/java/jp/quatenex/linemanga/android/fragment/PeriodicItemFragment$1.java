/*
 * Click listener that onCreateView attaches to the top image; each click calls
 * PeriodicItemFragment's static handleTopImageClick hook.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$1 implements View.OnClickListener {
	final PeriodicItemFragment fragment;
	
	PeriodicItemFragment$1(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
        PeriodicItemFragment.handleTopImageClick();
	}
}
