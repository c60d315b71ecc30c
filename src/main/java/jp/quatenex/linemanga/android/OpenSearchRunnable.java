/*
 * Opens search in the current tab's content fragment, but only when that fragment is a
 * BaseMangaTabFragment.
 */
package jp.quatenex.linemanga.android;

import android.support.v4.app.Fragment;

import jp.quatenex.linemanga.android.fragment.BaseMangaTabFragment;

class OpenSearchRunnable implements Runnable {

	final LineMangaMainActivity activity;


	OpenSearchRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		// Nothing happens when there is no current tab fragment or the fragment is another type.
		// Any exception thrown during the lookup or by openSearch is swallowed.
		try {
			Fragment currentFragment = activity.getCurrentTabFragment();
			if (currentFragment != null) {
				Fragment fragment = currentFragment.getChildFragmentManager().findFragmentById(R.id.fragment);
				if (fragment instanceof BaseMangaTabFragment) {
					((BaseMangaTabFragment)fragment).openSearch();
				}
			}
		} catch (Exception e) {
		}
	}

}
