/*
 * Handles each product-list page. It records hasNext and the page number, then appends the page's
 * products to the fragment's list, or adopts the page's list when none exists. It then rebuilds
 * the grid through loadItems and clears the loading state.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.data.IndiesProductListResult;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

final class IndiesTopPageFragment$2 extends DefaultErrorApiCallback<IndiesProductListResult> {
    IndiesTopPageFragment$2(IndiesTopPageFragment fragment) {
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
    public void success(IndiesProductListResult response) {
        super.success(response);
        IndiesProductListResult.Result result = response.getResult();
        fragment.hasNext = result.isHasNext();
        fragment.page = result.getPage();
        // products is null on the first load and after refreshData, so the first page's list
        // becomes the list that later pages are appended to.
        if (fragment.products == null) {
            fragment.products = result.getProducts();
        } else {
            fragment.products.addAll(result.getProducts());
        }
        fragment.loadItems();
        fragment.loading = false;
        fragment.hideLoadingViews();
    }
}
