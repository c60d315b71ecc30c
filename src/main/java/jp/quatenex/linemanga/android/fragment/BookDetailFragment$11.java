/*
 * Handles the series list reply. On success it binds the books to the fragment and caches them
 * under the given key. Success and failure both call onSeriesLoadFinished.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.api.BookSeriesListResponse;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.BookListCache;

class BookDetailFragment$11 extends DefaultErrorApiCallback {
    final BookDetailFragment fragment;
    final BookListCache cache;
    final String key;

    BookDetailFragment$11(BookDetailFragment fragment, BookListCache cache, String key) {
        super();
        this.fragment = fragment;
        this.cache = cache;
        this.key = key;
    }

    @Override
    public void success(ApiResponse apiResponse) {
        BookSeriesListResponse response = (BookSeriesListResponse) apiResponse;
        super.success(response);
        BookDetailFragment.bindSeries(this.fragment, response.getResult().getBooks());
        // bindSeries has already run, even with a null list; only the cache write is guarded, so a
        // null list is never stored.
        if (response.getResult().getBooks() != null) {
            this.cache.put(this.key, response.getResult().getBooks());
        }
        BookDetailFragment.onSeriesLoadFinished(this.fragment);
    }

    @Override
    public void failure(ApiResponse apiResponse) {
        super.failure(apiResponse);
        BookDetailFragment.onSeriesLoadFinished(this.fragment);
    }
}
