/*
 * Binds the book list from a successful history reply through bindHistory. Success and failure
 * both call onHistoryLoadFinished, so the history load always ends. Unlike the recommendation and
 * series callbacks, nothing is cached.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.api.BookDTOListResponse;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

class BookDetailFragment$12 extends DefaultErrorApiCallback {
    final BookDetailFragment fragment;

    BookDetailFragment$12(BookDetailFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void success(ApiResponse apiResponse) {
        BookDTOListResponse response = (BookDTOListResponse) apiResponse;
        super.success(response);
        BookDetailFragment.bindHistory(this.fragment, response.getResult().getBooks());
        BookDetailFragment.onHistoryLoadFinished(this.fragment);
    }

    @Override
    public void failure(ApiResponse apiResponse) {
        super.failure(apiResponse);
        BookDetailFragment.onHistoryLoadFinished(this.fragment);
    }
}
