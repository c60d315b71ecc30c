/*
 * Pages through one book's reviews, calling the top-list API when topListOnly is set and the full
 * list otherwise; ResultListLoader appends each page.
 */
package jp.quatenex.linemanga.android.loader;

import android.content.Context;

import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.model.API;

public class ReviewListLoader extends ResultListLoader {
	
	private String bookId;
	private boolean topListOnly;

	public ReviewListLoader(Context context, String bookId, boolean topListOnly) {
		super(context);
		this.bookId = bookId;
		this.topListOnly = topListOnly;
	}

	private ResultList<Review> loadNextPage() {
		final API api = new API(getContext());
		ResultList<Review> results = null;
		// The request is for page 1 when nothing is loaded, since getCurrentPage() is then 0; a
		// failure returns null and sets error without printing it.
		int nextPage = getCurrentPage() + 1;
		try {
			if (topListOnly) {
				results = api.getBookReviewTopList(bookId, nextPage);
			} else {
				results = api.getBookReviewList(bookId, nextPage);
			}
		} catch (Exception e) {
			this.error = e;
		}
		return results;
	}

	@Override
	public Object loadInBackground() {
		return loadNextPage();
	}

}
