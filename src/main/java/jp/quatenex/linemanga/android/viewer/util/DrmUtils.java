/*
 * Static wrappers over the EpubDRMManager singleton for per-book license checks and key storage.
 * Saving, checking and removing a key each pass the viewer user key from PrefUtils along with the
 * book id, so all three take the user key from the same source. removeDrmKey uses the application
 * instance as its context instead of one passed in by the caller.
 */
package jp.quatenex.linemanga.android.viewer.util;

import android.content.Context;
import android.text.TextUtils;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.epub.EpubDRMManager;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class DrmUtils {
	public static boolean checkDrmLicense(Context context, String bookId, boolean showErrorDialog, String check) {
		EpubDRMManager drmManager = EpubDRMManager.getInstance();
		return drmManager.ensureLicense(context, bookId, check, showErrorDialog);
	}

	public static void storeDrmKey(Context context, String bookId, String drmKey) {
		// A null or empty book id skips the save entirely.
		if (TextUtils.isEmpty(bookId)) {
			return;
		}
		EpubDRMManager drmManager = EpubDRMManager.getInstance();
		drmManager.saveKey(context, drmKey, bookId, PrefUtils.getInstance(context).getViewerUserKey());
	}

	public static boolean checkDrmKey(Context context, String bookId) {
		EpubDRMManager drmManager = EpubDRMManager.getInstance();
		return drmManager.hasLicense(context, bookId, PrefUtils.getInstance(context).getViewerUserKey());
	}

	public static void removeDrmKey(String bookId) {
		EpubDRMManager drmManager = EpubDRMManager.getInstance();
		drmManager.removeLicense(LineManga.getInstance(), bookId, PrefUtils.getInstance(LineManga.getInstance()).getViewerUserKey());
	}

	public static void releaseDrm(Context context) {
		EpubDRMManager drmManager = EpubDRMManager.getInstance();
		drmManager.resetRealm(context);
	}


}
