/*
 * Click listener on the show-more-books-on-sale link, which is visible only when there are more
 * books than grid columns; forwards to onShowMoreBooksClick.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$6 implements View.OnClickListener {
	final PeriodicItemFragment fragment;
	
	PeriodicItemFragment$6(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
		fragment.onShowMoreBooksClick();
	}
}
