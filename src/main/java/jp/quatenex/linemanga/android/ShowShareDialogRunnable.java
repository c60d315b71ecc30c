/*
 * Runnable that shows a prepared share dialog through ShareDialog.showOnce on the activity's
 * support fragment manager. The show happens only when the runnable runs.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.dialog.ShareDialog;

class ShowShareDialogRunnable implements Runnable {

	final LineMangaMainActivity activity;
	final ShareDialog dialog;


	ShowShareDialogRunnable(LineMangaMainActivity activity, ShareDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}


	@Override
	public void run() {
		ShareDialog.showOnce(activity.getSupportFragmentManager(), dialog);
	}

}
