/*
 * Receives the product-detail response that hideShowMoreButton requests. Both outcomes hide
 * progress and clear the fragment's api field so the next request can start. On success the result
 * is kept in productResult, which lets onActivityCreated redraw without another request, and is
 * then passed to showProduct.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.data.IndiesProductResult;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

class IndiesProductFragment$2 extends DefaultErrorApiCallback {
    final IndiesProductFragment fragment;

    IndiesProductFragment$2(IndiesProductFragment indiesProductFragment) {
        this.fragment = indiesProductFragment;
    }

    @Override
    public void failure(ApiResponse error) {
        super.failure(error);
        this.fragment.hideProgress();
        this.fragment.api = null;
    }

    @Override
    public void success(ApiResponse result) {
        IndiesProductResult r = (IndiesProductResult) result;
        super.success(r);
        this.fragment.hideProgress();
        this.fragment.api = null;
        this.fragment.productResult = r.getResult();
        this.fragment.showProduct(this.fragment.productResult);
    }
}
