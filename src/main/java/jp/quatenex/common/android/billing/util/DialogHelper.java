package jp.quatenex.common.android.billing.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a purchase runs; one at a time.
 */
public final class DialogHelper {

	private static ProgressDialog progress;

	private DialogHelper() {
	}

	public static void startProgress(Context context, String message) {
		stopProgress();
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		progress = new ProgressDialog(context);
		progress.setMessage(message);
		progress.setCancelable(false);
		progress.show();
	}

	public static void stopProgress() {
		if (progress != null) {
			if (progress.isShowing()) {
				try {
					progress.dismiss();
				} catch (RuntimeException e) {
					// its window is gone with the activity
				}
			}
			progress = null;
		}
	}
}
