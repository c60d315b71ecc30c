/*
 * Click listener that onCreateView attaches to the read-first-item button; each click calls the
 * fragment's overridable onReadFirstItemClick hook.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$2 implements View.OnClickListener {
    final PeriodicItemFragment fragment;

	
	PeriodicItemFragment$2(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
        fragment.onReadFirstItemClick();
	}
}
