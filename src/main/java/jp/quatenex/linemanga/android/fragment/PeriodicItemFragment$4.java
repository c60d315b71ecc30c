/*
 * Click listener on the show-more-items button; each click calls the fragment's
 * onShowMoreItemsClick, which does nothing in the base class.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$4 implements View.OnClickListener {
	final PeriodicItemFragment fragment;
	
	PeriodicItemFragment$4(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.onShowMoreItemsClick();
	}
}
