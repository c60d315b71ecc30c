/*
 * Receives the volume-list response that loadBooks requests. Both outcomes hide progress and clear
 * the fragment's api field so a later loadBooks can send a new request. On success the books are
 * stored in the fragment, where onActivityCreated can reuse them, and are then shown; on failure,
 * books keeps its previous value.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.data.IndiesProductBookListResult;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

class IndiesProductItemListFragment$1 extends DefaultErrorApiCallback {
    final IndiesProductItemListFragment fragment;

    IndiesProductItemListFragment$1(IndiesProductItemListFragment indiesProductItemListFragment) {
        this.fragment = indiesProductItemListFragment;
    }

    @Override
    public void failure(ApiResponse error) {
        super.failure(error);
        this.fragment.hideProgress();
        this.fragment.api = null;
    }

    @Override
    public void success(ApiResponse result) {
        IndiesProductBookListResult r = (IndiesProductBookListResult) result;
        super.success(r);
        this.fragment.hideProgress();
        this.fragment.api = null;
        this.fragment.books = r.getResult().getBooks();
        this.fragment.showBooks(this.fragment.books);
    }
}
