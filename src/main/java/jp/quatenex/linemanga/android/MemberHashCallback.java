/*
 * Saves the member hash from a member-hash response into PrefUtils, obtained through the
 * application context. A null or empty hash leaves the stored value as it is. failure is not
 * overridden, so ApiCallback's own handling applies.
 */
package jp.quatenex.linemanga.android;

import android.text.TextUtils;

import jp.quatenex.linemanga.android.api.MemberApi;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.utils.PrefUtils;

class MemberHashCallback extends ApiCallback {

	final LineMangaMainActivity activity;


	MemberHashCallback(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void success(ApiResponse response) {
		MemberApi.MemberHashResponse memberHash = (MemberApi.MemberHashResponse) response;
		super.success(memberHash);
		String hash = memberHash.getResult().getMemberHash();
		if (!TextUtils.isEmpty(hash)) {
			PrefUtils.getInstance(activity.getApplicationContext()).setMemberHash(hash);
		}
	}

}
