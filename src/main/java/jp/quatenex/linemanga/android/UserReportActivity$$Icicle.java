/*
 * Saves and restores the report screen's chosen reason id in a Bundle under a class-prefixed key,
 * chaining to a parent helper that is set to StateHelper.NO_OP.
 */
package jp.quatenex.linemanga.android;

import android.os.Bundle;

import icepick.StateHelper;

public class UserReportActivity$$Icicle implements StateHelper<Bundle> {

	private static final String BASE_KEY = "jp.quatenex.linemanga.android.UserReportActivity$$Icicle.";

	@Override
	public Bundle saveInstanceState(Object obj, Bundle state) {
		UserReportActivity target = (UserReportActivity) obj;
		parent.saveInstanceState(target, state);
		state.putInt(BASE_KEY + "mReportReasonId", target.mReportReasonId);
		return state;
	}

	@Override
	public Bundle restoreInstanceState(Object obj, Bundle state) {
		UserReportActivity target = (UserReportActivity) obj;
		// A null state means nothing was saved, so the field keeps its initial -1 and null is
		// returned without calling the parent.
		if (state == null) {
			return null;
		}

		target.mReportReasonId = state.getInt(BASE_KEY + "mReportReasonId");

		return parent.restoreInstanceState(target, state);
	}

	private final StateHelper<Bundle> parent;

	@SuppressWarnings("unchecked")
	public UserReportActivity$$Icicle() {
		parent = (StateHelper<Bundle>) StateHelper.NO_OP;
	}
}
