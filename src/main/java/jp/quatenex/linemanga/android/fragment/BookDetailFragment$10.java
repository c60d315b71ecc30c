/*
 * Handles the reply to a tagged-item list request that feeds the recommendations on the book
 * detail screen. On success it keeps only entries whose type is BOOK, binds them to the fragment
 * and stores them in the cache under the key given at construction. Success and failure both end
 * with onRecommendLoadFinished, so the fragment learns the load is over either way.
 */
package jp.quatenex.linemanga.android.fragment;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.api.TagItemListResponse;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.BookListCache;

class BookDetailFragment$10 extends DefaultErrorApiCallback {
    final BookDetailFragment fragment;
    final BookListCache cache;
    final String key;

    BookDetailFragment$10(BookDetailFragment fragment, BookListCache cache, String key) {
        super();
        this.fragment = fragment;
        this.cache = cache;
        this.key = key;
    }

    @Override
    public void success(ApiResponse apiResponse) {
        TagItemListResponse response = (TagItemListResponse) apiResponse;
        super.success(response);
        if (!CollectionUtils.isEmpty(response.getResult().getBooks())) {
            List<Book> bookList = new ArrayList<>();
            for (BookDTO book : response.getResult().getBooks()) {
                // Other item types are dropped, so a result of three BOOK entries and two others
                // binds and caches three books.
                if (book.getType() == ItemType.BOOK) {
                    bookList.add(book.getBook());
                }
            }
            // When no BOOK entry remains, nothing is bound and the cache is left untouched.
            if (!CollectionUtils.isEmpty(bookList)) {
                BookDetailFragment.bindRecommend(this.fragment, bookList);
                this.cache.put(this.key, bookList);
            }
        }
        BookDetailFragment.onRecommendLoadFinished(this.fragment);
    }

    @Override
    public void failure(ApiResponse apiResponse) {
        super.failure(apiResponse);
        BookDetailFragment.onRecommendLoadFinished(this.fragment);
    }
}
