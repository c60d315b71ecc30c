/*
 * Click listener for the reviews header that passes every click to the fragment's
 * onReviewsHeaderClicked.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

class BookDetailFragment$30 implements View.OnClickListener {
    final BookDetailFragment this$0;

    BookDetailFragment$30(BookDetailFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        BookDetailFragment.onReviewsHeaderClicked(this.this$0);
    }
}
