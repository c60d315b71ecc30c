/*
 * Shows a new PresentFragment through the activity's showFragment, with null as the second
 * argument, on every run.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.fragment.PresentFragment;

class OpenPresentRunnable implements Runnable {
	
	final LineMangaMainActivity activity;
	
	
	OpenPresentRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		activity.showFragment(new PresentFragment(), null);
	}

}
