/*
 * Runnable that calls the activity's showStartupNotices each time it runs.
 */
package jp.quatenex.linemanga.android;

class ShowStartupNoticesRunnable implements Runnable {

	final LineMangaMainActivity activity;


	ShowStartupNoticesRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		activity.showStartupNotices();
	}

}
