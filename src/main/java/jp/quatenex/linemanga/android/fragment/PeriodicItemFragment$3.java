/*
 * Click listener on the subscribe button; each click runs onSubscribeClicked, which either shows
 * the one-time tip dialog or subscribes directly.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$3 implements View.OnClickListener {
	final PeriodicItemFragment fragment;
	
	PeriodicItemFragment$3(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.onSubscribeClicked();
	}
}
