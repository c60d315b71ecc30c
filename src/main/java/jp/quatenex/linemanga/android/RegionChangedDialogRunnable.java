/*
 * Shows an OK-only alert with the region-changed message on the activity's support fragment
 * manager. It uses its own dialog tag, separate from the one used by the no-service-region dialog.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.utils.AlertDialogHelper;

class RegionChangedDialogRunnable implements Runnable {

	final LineMangaMainActivity activity;


	RegionChangedDialogRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		new AlertDialogHelper(activity)
		.createOkDialog(
				activity.getString(jp.linebd.lbdmanga.R.string.region_changed), null)
		.show(activity.getSupportFragmentManager(), "dialog_tag_region_change_message");
	}

}
