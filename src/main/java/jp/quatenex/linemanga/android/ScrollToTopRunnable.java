/*
 * Runnable that calls the activity's scrollToTop each time it runs.
 */
package jp.quatenex.linemanga.android;

class ScrollToTopRunnable implements Runnable {

	final LineMangaMainActivity activity;


	ScrollToTopRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		activity.scrollToTop();
	}

}
