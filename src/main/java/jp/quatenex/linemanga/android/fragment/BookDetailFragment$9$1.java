/*
 * Cancel listener for the not-distributed dialog in BookDetailFragment$9; pressing it calls the
 * fragment's notifyTabReselected.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

class BookDetailFragment$9$1 implements View.OnClickListener {
    final BookDetailFragment$9 this$1;

    BookDetailFragment$9$1(BookDetailFragment$9 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onClick(View v) {
        this.this$1.fragment.notifyTabReselected();
    }
}
