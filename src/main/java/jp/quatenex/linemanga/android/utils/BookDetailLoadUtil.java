/*
 * Holds the book detail load task and shows or hides the shared progress dialog that the task's
 * callbacks use.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.task.AsyncResult;

public class BookDetailLoadUtil {
	
	public AsyncTask<String, Void, AsyncResult<Book>> loadTask;
	public Context context;
	
	public BookDetailLoadUtil(Context context) {
		this.context = context;
	}

	/**
	 * The fragment tag is the dialog class's simple name, which dismissProgressDialog uses to find
	 * the dialog again; a null manager does nothing.
	 */
	static void showProgressDialog(FragmentManager manager) {
		DebugLog.log();
		if (manager != null) {
			SimpleProgressDialogFragment dialog = SimpleProgressDialogFragment.newInstance();
			dialog.setCancelable(false);
			dialog.show(manager, SimpleProgressDialogFragment.class.getSimpleName());
		}
	}

	/**
	 * Calls onDismiss on the found dialog directly; when no dialog is under that tag, nothing
	 * happens.
	 */
	static void dismissProgressDialog(FragmentManager manager) {
		DebugLog.log();
		if (manager != null) {
			SimpleProgressDialogFragment dialog = (SimpleProgressDialogFragment) manager.findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
			DebugLog.log("dialog = "+dialog);
			if (dialog != null) {
				dialog.onDismiss(dialog.getDialog());
			}
		}
	}
	
}
