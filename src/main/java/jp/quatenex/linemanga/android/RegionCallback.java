/*
 * Handles a region check response. Both outcomes record the current time as the last region check.
 * On success, a changed region starts the region-change intent when the new region is serviced;
 * otherwise it posts NoServiceRegionDialogRunnable to the main handler.
 */
package jp.quatenex.linemanga.android;

import android.content.Intent;

import jp.quatenex.linemanga.android.api.MemberApi;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.utils.PrefUtils;

class RegionCallback extends ApiCallback  {

	final LineMangaMainActivity activity;


	RegionCallback(LineMangaMainActivity activity) {
		this.activity = activity;
	}


	@Override
	public void success(ApiResponse response) {
		MemberApi.RegionResponse region = (MemberApi.RegionResponse) response;
		super.success(region);
		PrefUtils.getInstance(activity).setRegionLastCheckTime(System.currentTimeMillis());
		MemberApi.RegionResponse.Result result = region.getResult();
		// A null result, or a region that has not changed, leads to nothing beyond the timestamp.
		if (result != null && result.isChangeRegion()) {
			if (result.isServicingRegion()) {
				Intent intent = LineMangaMainActivity.createRegionChangeIntent(activity);
				activity.startActivity(intent);
			} else {
				activity.mainHandler.post(new NoServiceRegionDialogRunnable(activity));
			}
		}
	}


	@Override
	public void failure(ApiResponse response) {
		super.failure(response);
		PrefUtils.getInstance(activity).setRegionLastCheckTime(System.currentTimeMillis());
	}

}
