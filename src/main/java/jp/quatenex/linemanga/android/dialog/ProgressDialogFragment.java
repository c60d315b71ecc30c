/*
 * A blocking spinner dialog that shows a message passed in through arguments. The user cannot
 * cancel it, so the caller has to dismiss it.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class ProgressDialogFragment extends BaseDialogFragment {

	public static ProgressDialogFragment newInstance(String message) {
		Bundle args = new Bundle();
		args.putString("MESSAGE", message);

		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Removes any fragment already under the tag in the same transaction, so only one is shown.
	 * The back-stack entry is popped when it is dismissed.
	 */
	public final void showInTransaction(FragmentManager fm, String tag) {

		FragmentTransaction ft = fm.beginTransaction();

		Fragment prev = fm.findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);

		this.show(ft, tag);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle args = getArguments();
	    ProgressDialog dialog = new ProgressDialog(getActivity());
	    // Relies on the arguments set by newInstance; a fragment built another way has null args
	    // at this point.
	    dialog.setMessage(args.getString("MESSAGE"));
	    dialog.setIndeterminate(false);
	    dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    dialog.setCancelable(false);
	    // DialogFragment overrides the dialog's flag with its own, so the fragment-level call is
	    // the one that keeps Back presses from closing the spinner.
	    setCancelable(false);
	    return dialog;
    }

}
