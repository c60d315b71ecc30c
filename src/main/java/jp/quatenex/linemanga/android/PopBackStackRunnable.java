/*
 * Pops the newest entry off the current tab's child back stack, when the stack has one.
 */
package jp.quatenex.linemanga.android;

import android.support.v4.app.FragmentManager;

import jp.quatenex.linemanga.android.setting.AppConfig;

class PopBackStackRunnable implements Runnable {
	
	final LineMangaMainActivity activity;
	
	
	PopBackStackRunnable(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void run() {
		try {
			FragmentManager manager = activity.getCurrentTabFragment().getChildFragmentManager();
			if (manager.getBackStackEntryCount() > 0) {
				// The entry is popped by its id with the inclusive flag, and because it is the top
				// entry, only it is removed. Example: with 3 entries, the one at index 2 is
				// popped.
				int id = manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).getId();
				manager.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} catch (Exception e) {
			// Exceptions, such as a null current tab fragment, print a stack trace only when
			// debugging is enabled; otherwise they are silent.
			if (AppConfig.debugEnabled) {
				e.printStackTrace();
			}
		}
	}

}
