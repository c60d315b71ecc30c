/*
 * Handles the banner request that loadNextPage makes for the ranking tab. Failure clears the
 * loading state. Success stores the banner and calls loadNextPage again, which now requests the
 * first ranking page.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.data.BannerResult;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

final class IndiesTopPageFragment$1 extends DefaultErrorApiCallback<BannerResult> {
    IndiesTopPageFragment$1(IndiesTopPageFragment fragment) {
        this.fragment = fragment;
    }

    final IndiesTopPageFragment fragment;

    @Override
    public void failure(ApiResponse error) {
        super.failure(error);
        fragment.loading = false;
        fragment.hideLoadingViews();
    }

    @Override
    public void success(BannerResult response) {
        super.success(response);
        BannerResult data = response;
        fragment.bannerData = data.getResult().getBanner();
        // Setting this before re-entering loadNextPage sends it down the ranking branch even when
        // the banner came back null, so the banner is not requested again.
        fragment.ignoreBannerLoad = true;
        fragment.loadNextPage();
    }
}
