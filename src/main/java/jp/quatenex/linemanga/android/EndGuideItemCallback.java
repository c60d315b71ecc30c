/*
 * Handles the end-guide recommendation response when a book detail should be opened. On success it
 * opens the returned item through the activity, passing showDetail through unchanged. The loading
 * indicator is hidden on both success and failure.
 */
package jp.quatenex.linemanga.android;

import jp.quatenex.linemanga.android.api.EndGuideRecommendResponse;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;

class EndGuideItemCallback extends ApiCallback {

	final LineMangaMainActivity activity;
	final boolean showDetail;


	EndGuideItemCallback(LineMangaMainActivity activity, boolean showDetail) {
		this.activity = activity;
		this.showDetail = showDetail;
	}


	@Override
	public void success(ApiResponse response) {
		EndGuideRecommendResponse endGuide = (EndGuideRecommendResponse) response;
		super.success(endGuide);
		LineMangaMainActivity.openBookDetailFromApi(activity, endGuide.getResult().getItem(), showDetail);
		LineMangaMainActivity.hideLoading(activity);
	}


	@Override
	public void failure(ApiResponse response) {
		super.failure(response);
		// On failure the only action is hiding the loading indicator, and no detail is opened.
		LineMangaMainActivity.hideLoading(activity);
	}

}
