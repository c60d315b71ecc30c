/*
 * Completes the review request that BookDetailFragment$13 enqueues. A successful reply is bound
 * with bindReviews, and both outcomes clear the fragment's isBusy flag so a later run can start
 * again.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.api.ReviewTopResultResponse;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

class BookDetailFragment$13$1 extends DefaultErrorApiCallback {
    final BookDetailFragment$13 this$1;

    BookDetailFragment$13$1(BookDetailFragment$13 this$1) {
        super();
        this.this$1 = this$1;
    }

    @Override
    public void success(ApiResponse apiResponse) {
        ReviewTopResultResponse response = (ReviewTopResultResponse) apiResponse;
        super.success(response);
        this.this$1.fragment.bindReviews(response.getResult());
        this.this$1.fragment.isBusy = false;
    }

    @Override
    public void failure(ApiResponse apiResponse) {
        super.failure(apiResponse);
        // Without this reset, a failed request would leave isBusy true and block every later
        // review load.
        this.this$1.fragment.isBusy = false;
    }
}
