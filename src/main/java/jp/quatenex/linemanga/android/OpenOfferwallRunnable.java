/*
 * Runnable that calls the activity's openOfferwall each time it runs.
 */
package jp.quatenex.linemanga.android;

class OpenOfferwallRunnable implements Runnable {

	final LineMangaMainActivity activity;


	OpenOfferwallRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		activity.openOfferwall();
	}

}
