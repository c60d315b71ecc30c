/*
 * Replaces the activity's fragment with the given fragment and view when run.
 */
package jp.quatenex.linemanga.android;

import android.support.v4.app.Fragment;
import android.view.View;

class ReplaceFragmentRunnable implements Runnable {

	final LineMangaMainActivity activity;
	final Fragment fragment;
	final boolean animated;
	final View view;


	ReplaceFragmentRunnable(LineMangaMainActivity activity, Fragment fragment, View view) {
		this.activity = activity;
		this.fragment = fragment;
		// The constructor always sets animated to false, so this runnable never asks for an
		// animated replace.
		this.animated = false;
		this.view = view;
	}


	@Override
	public void run() {
		activity.replaceFragment(fragment, animated, view);
	}

}
