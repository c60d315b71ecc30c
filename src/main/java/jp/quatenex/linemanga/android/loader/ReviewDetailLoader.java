/*
 * Loads one review by id in the background, choosing the API call by item type, and returns the
 * review or the caught exception in an AsyncResult.
 */
package jp.quatenex.linemanga.android.loader;

import jp.quatenex.linemanga.android.task.AsyncResult;
import android.content.Context;

import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.Review;
import jp.quatenex.linemanga.android.model.API;

public class ReviewDetailLoader extends SimpleAsyncTaskLoader {
    
	private AsyncResult<Review> loadReviewDetail() {
        final API api = new API(getContext());
        
        AsyncResult<Review> result = new AsyncResult<Review>();
        try {
        	Review review = null;
        	// Only BOOK, WEBTOONS and PRODUCT fetch anything, and any other type leaves data null
        	// with no error. A null itemType makes the switch throw NullPointerException, which is
        	// caught into error.
        	switch (itemType) {
			case BOOK:
				review = api.getBookReviewDetail(reviewId);
				break;
			case WEBTOONS:
				review = api.getWebtoonsReviewDetail(reviewId);
				break;
			case PRODUCT:
				review = api.getProductReviewDetail(reviewId);
				break;
			}
        	result.data = review;
        } catch (Exception e) {
        	result.error = e;
        }
        return result;
	}
    
    @Override
    public Object loadInBackground() {
        return loadReviewDetail();
    }
	
	private ItemType itemType;
	private String reviewId;
	
	public ReviewDetailLoader(Context context, ItemType itemType, String reviewId) {
		super(context);
		this.itemType = itemType;
		this.reviewId = reviewId;
	}
}
