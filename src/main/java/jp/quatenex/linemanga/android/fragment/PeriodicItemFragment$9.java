/*
 * Click listener on the header share button; each click calls onShareClicked with message key 0.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$9 implements View.OnClickListener {
	final PeriodicItemFragment fragment;
	
	PeriodicItemFragment$9(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.onShareClicked(0);
	}
	
}
