/*
 * Handles an end-guide recommendation fetched for a keyword. A returned item with a non-empty id
 * is opened with the keyword and both flags passed through unchanged. onEndGuideKeywordFinished
 * runs after every response, whether it succeeds or fails.
 */
package jp.quatenex.linemanga.android;

import android.text.TextUtils;

import jp.quatenex.linemanga.android.api.EndGuideRecommendResponse;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;

class EndGuideKeywordCallback extends ApiCallback {

	final LineMangaMainActivity activity;
	final String keyword;
	final boolean showFlag;
	final boolean resetFlag;


	EndGuideKeywordCallback(LineMangaMainActivity activity, String keyword, boolean showFlag, boolean resetFlag) {
		this.activity = activity;
		this.keyword = keyword;
		this.showFlag = showFlag;
		this.resetFlag = resetFlag;
	}


	@Override
	public void success(ApiResponse response) {
		EndGuideRecommendResponse endGuide = (EndGuideRecommendResponse) response;
		super.success(endGuide);
		// An absent item or an empty id counts as no recommendation. Nothing opens, but the finish
		// step below still runs.
		if(endGuide.getResult().getItem() != null && !TextUtils.isEmpty(endGuide.getResult().getItem().getId())) {
			LineMangaMainActivity.openEndGuideItem(activity, endGuide.getResult().getItem(), keyword, showFlag, resetFlag);
		}
		LineMangaMainActivity.onEndGuideKeywordFinished(activity);
	}


	@Override
	public void failure(ApiResponse response) {
		super.failure(response);
		LineMangaMainActivity.onEndGuideKeywordFinished(activity);
	}

}
