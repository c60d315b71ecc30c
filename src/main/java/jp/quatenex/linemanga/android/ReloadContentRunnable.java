/*
 * Runnable that calls the activity's reloadContent each time it runs.
 */
package jp.quatenex.linemanga.android;

class ReloadContentRunnable implements Runnable {

	final LineMangaMainActivity activity;


	ReloadContentRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		activity.reloadContent();
	}

}
