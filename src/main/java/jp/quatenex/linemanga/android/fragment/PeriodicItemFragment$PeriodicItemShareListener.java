/*
 * Share dialog listener that onShareClicked installs on each ShareDialog it opens. Each of the
 * four option callbacks builds a new ShareUtil for the fragment's activity. It then calls the
 * matching share option with the fragment's itemType, itemId and fragment manager. These values
 * are read when the option is chosen, not when the dialog was opened.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.dialog.ShareDialog;
import jp.quatenex.linemanga.android.utils.ShareUtil;

final class PeriodicItemFragment$PeriodicItemShareListener implements ShareDialog.Listener {
	final PeriodicItemFragment fragment;
	
	private PeriodicItemFragment$PeriodicItemShareListener(PeriodicItemFragment fragment) { 
		this.fragment = fragment;
	}

	/**
	 * Constructor that onShareClicked calls, passing 0 as the byte; it delegates to the private
	 * constructor.
	 */
	PeriodicItemFragment$PeriodicItemShareListener(PeriodicItemFragment fragment, byte ignored) {
		this(fragment);
	}
	
	@Override
	public final void onShareOption1() {
		ShareUtil shareUtil = new ShareUtil(fragment.getActivity());
		shareUtil.shareOption1(fragment.itemType, fragment.itemId, fragment.getFragmentManager());
	}

	@Override
	public final void onShareOption2() {
		ShareUtil shareUtil = new ShareUtil(fragment.getActivity());
		shareUtil.shareOption2(fragment.itemType, fragment.itemId, fragment.getFragmentManager());
	}

	@Override
	public final void onShareOption3() {
		ShareUtil shareUtil = new ShareUtil(fragment.getActivity());
		shareUtil.shareOption3(fragment.itemType, fragment.itemId, fragment.getFragmentManager());
	}

	@Override
	public final void onShareOption4() {
		ShareUtil shareUtil = new ShareUtil(fragment.getActivity());
		shareUtil.shareOption4(fragment.itemType, fragment.itemId, fragment.getFragmentManager());
	}
}
