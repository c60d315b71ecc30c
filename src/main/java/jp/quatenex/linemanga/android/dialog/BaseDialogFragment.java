/*
 * Base dialog fragment that uses Icepick to save fields across recreation and to restore them in
 * onCreate. show swallows any exception and prints it only when debugging is enabled. dismiss
 * while the fragment is not resumed is deferred until the next onResume.
 */
package jp.quatenex.linemanga.android.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import icepick.Icepick;

import jp.quatenex.linemanga.android.setting.AppConfig;

public abstract class BaseDialogFragment extends DialogFragment {
	private boolean dismissPending = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Icepick.restoreInstanceState(this, savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		Icepick.saveInstanceState(this, b);
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			// Committing the show transaction after state has been saved throws
			// IllegalStateException; the dialog is then simply not shown.
			super.show(manager, tag);
		} catch (Exception e) {
			if (AppConfig.debugEnabled) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void dismiss() {
		if (isResumed()) {
			super.dismiss();
		} else {
			// Dismissing while paused is deferred rather than dropped.
			dismissPending = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (dismissPending) {
			// The flag is cleared first; since the fragment is now resumed, dismiss goes straight
			// to the superclass.
			dismissPending = false;
			dismiss();
		}
	}
}
