/*
 * Shows a one-time review prompt as a chain of dialogs. OK on the first dialog leads to a second
 * dialog that can open the app store, and Cancel leads to a third that can open help. Whichever
 * button is pressed in the second or third dialog, the caller's listener gets onConfirmed. The
 * dialogs and their double-tap guards live in static fields shared by every call.
 */
package jp.quatenex.linemanga.android.utils;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.dialog.CommonDialog;

public class GoogleStoreUtils {


	/**
	 * Only checked for null in the shown method, and its value does not change the flow.
	 */
	public enum DialogType {
		SHARE,
		IINE;
	}

	/**
	 * Each flag is set by the first tap on its dialog, so a repeated tap returns early and cannot
	 * open a second follow-up dialog or fire the listener twice.
	 */
	private static boolean dialog1Clicked = false;
	static boolean dialog2Clicked = false;
	static boolean dialog3Clicked = false;
	static CommonDialog storeReviewDialog = null;
	static CommonDialog helpLinkDialog = null;

	private static CommonDialog dialog;

	public static void showReviewDialog(FragmentActivity activity, DialogType type, final ReviewDialogListener listener) {
		// The preference is written before any dialog is shown, so once set the prompt does not
		// come back even if the user leaves mid-flow.
		if (activity == null || PrefUtils.getInstance(activity).getBooleanPref("googleStoreReviewShown") || type == null) {
			return ;
		}
		PrefUtils.getInstance(activity).setBooleanPref("googleStoreReviewShown", true);
		// Reset on each run because the static flag may still be true from an earlier prompt.
		dialog1Clicked = false;
		
		dialog = new CommonDialog.DialogBuilder(activity)
		.setTitle(activity.getString(R.string.review_dialog1_title))
		.setMessageText(activity.getString(R.string.review_dialog1_message))
		.setNotCancelable()
		.setOkText(activity.getString(R.string.review_dialog1_button2))
		.setCancelText(activity.getString(R.string.review_dialog1_button1))
		.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (dialog1Clicked) { return; }
				dialog1Clicked = true;

				if (activity == null) {return;}

				// Armed before the second dialog is built so that its first tap is accepted.
				dialog2Clicked = false;
				storeReviewDialog  = new CommonDialog.DialogBuilder(activity)
				.setTitle(activity.getString(R.string.review_dialog2_title))
				.setMessageText(activity.getString(R.string.review_dialog2_message))
				.setNotCancelable()
				.setOkText(activity.getString(R.string.review_dialog2_button2))
				.setCancelText(activity.getString(R.string.review_dialog2_button1))
				.setOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (storeReviewDialog != null) {
							storeReviewDialog.dismiss();
						}
						if (dialog2Clicked) { return; }
						dialog2Clicked = true;
						
						Utils.openMarket(activity);
						
						if (listener != null) {
							listener.onConfirmed();
						}
					}
				})
				.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (storeReviewDialog != null) {
							storeReviewDialog.dismiss();
						}
						// Cancel still counts as confirmation: the listener is called without
						// opening the store.
						if (dialog2Clicked) { return; }
						dialog2Clicked = true;
						
						if (listener != null) {
							listener.onConfirmed();
						}
					}
				}).showWithTag(activity.getSupportFragmentManager(), "GoogleStoreReviewDialog");
			}
		})
		.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (dialog1Clicked) { return; }
				dialog1Clicked = true;
				
				if (activity == null) {return;}

				dialog3Clicked = false;
				helpLinkDialog = new CommonDialog.DialogBuilder(activity)
				.setTitle(activity.getString(R.string.review_dialog3_title))
				.setMessageText(activity.getString(R.string.review_dialog3_message))
				.setNotCancelable()
				.setOkText(activity.getString(R.string.review_dialog3_button2))
				.setCancelText(activity.getString(R.string.review_dialog3_button1))
				.setOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (helpLinkDialog != null) {
							helpLinkDialog.dismiss();
						}
						if (dialog3Clicked) { return; }
						dialog3Clicked = true;
						
						// Opens help instead of the store; both OK paths then notify the listener
						// the same way.
						LanUtils.showHelp(activity);
						
						if (listener != null) {
							listener.onConfirmed();
						}
					}
				})
				.setCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (helpLinkDialog != null) {
							helpLinkDialog.dismiss();
						}
						if (dialog3Clicked) { return; }
						dialog3Clicked = true;
						
						if (listener != null) {
							listener.onConfirmed();
						}
					}
				}).showWithTag(activity.getSupportFragmentManager(), "LineMangaHelpLinkDialog");
			}
		})

		.showWithTag(activity.getSupportFragmentManager(), "ReviewDialog");
	}

	public interface ReviewDialogListener {
		public void onConfirmed();
	}
}
