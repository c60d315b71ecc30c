/*
 * Opens the bookshelf and then switches it to its Periodic tab.
 */
package jp.quatenex.linemanga.android;

import android.support.v4.app.Fragment;

import jp.quatenex.linemanga.android.fragment.BookShelfFragment;

class OpenBookshelfRunnable implements Runnable {

	final LineMangaMainActivity activity;


	OpenBookshelfRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		activity.openBookshelf();
		// The tab switch is posted as a separate message, so it runs after openBookshelf returns.
		// It looks up R.id.fragment in the current tab's child fragment manager and acts only when
		// that fragment is a BookShelfFragment.
		activity.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Fragment fragment = activity.getCurrentTabFragment().getChildFragmentManager().findFragmentById(R.id.fragment);

				if (fragment instanceof BookShelfFragment) {
					BookShelfFragment bookShelfFragment = (BookShelfFragment) fragment;
					try {
						// Any exception from selecting the tab is ignored, and the tab shown stays
						// as it was.
						bookShelfFragment.tabHost.setCurrentTabByTag(BookShelfFragment.Tab.Periodic.name());
					} catch (Exception e) {
					}
				}
			}
		});
	}

}
