/*
 * Shows an OK-only alert with the no-service-region message on the activity's support fragment
 * manager. RegionCallback posts this runnable to the main handler when a changed region is not
 * serviced.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.utils.AlertDialogHelper;

class NoServiceRegionDialogRunnable implements Runnable {

	final LineMangaMainActivity activity;


	NoServiceRegionDialogRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		new AlertDialogHelper(activity)
		.createOkDialog(activity.getString(jp.linebd.lbdmanga.R.string.error_no_service_region_top), null)
		.show(activity.getSupportFragmentManager(), "dialog_tag_change_to_no_service_region_message");
	}

}
