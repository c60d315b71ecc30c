/*
 * Click listener on the sticker campaign's more link; each click hands a newly created
 * StickerFragment to the fragment's pushFragment.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

final class PeriodicItemFragment$5 implements View.OnClickListener {
    final PeriodicItemFragment fragment;

    PeriodicItemFragment$5(PeriodicItemFragment fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View v) {
        fragment.pushFragment(new StickerFragment());
	}
}
