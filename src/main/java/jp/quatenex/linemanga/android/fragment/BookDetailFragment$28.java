/*
 * Click listener that calls the fragment's openReviews on every click.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

class BookDetailFragment$28 implements View.OnClickListener {
    final BookDetailFragment this$0;

    BookDetailFragment$28(BookDetailFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(View v) {
        this.this$0.openReviews();
    }
}
