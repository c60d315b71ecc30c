/*
 * Shows the overlay tutorial dialog as a fragment found by the tag "OVERLAY_TUTORIAL_DIALOG". show
 * passes the activity's support FragmentManager to showTutorialDialog. That method puts the
 * tutorial type's name and the bookmark flag into the new fragment's arguments, then adds the
 * fragment only if no fragment with that tag is already present.
 */
package jp.quatenex.linemanga.android.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class TutorialUtil {
	private static boolean showTutorialDialog(FragmentManager fm, OverlayTutorialDialogFragment.OverlayTutorialType type, boolean hideBookmark) {
		try {
			OverlayTutorialDialogFragment newFragment = new OverlayTutorialDialogFragment();
			Bundle arguments = new Bundle();
			arguments.putString("type", type.name());
			arguments.putBoolean("HIDE_BOOKMARK", hideBookmark);
			newFragment.setArguments(arguments);
			newFragment.dismissListener = null;
			FragmentTransaction ft = fm.beginTransaction();

			// The transaction is begun before this check, but when a tagged fragment already
			// exists it is dropped without commit and false is returned, so at most one dialog is
			// added this way.
			if (fm.findFragmentByTag("OVERLAY_TUTORIAL_DIALOG") != null) {
				return false;
			}
    		ft.add(newFragment, "OVERLAY_TUTORIAL_DIALOG");
    		// commitAllowingStateLoss lets the add go through even after the activity's state has
    		// been saved.
    		ft.commitAllowingStateLoss();

            return true;
		}
		catch (IllegalStateException e) {
			return false;
		}
	}
	
	public static void show(FragmentActivity activity, OverlayTutorialDialogFragment.OverlayTutorialType type, boolean hideBookmark) {
		showTutorialDialog(activity.getSupportFragmentManager(), type, hideBookmark);
	}
}
