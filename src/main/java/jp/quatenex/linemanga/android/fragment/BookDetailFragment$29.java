/*
 * Item click listener for the review list. It looks up the clicked Review by position and forwards
 * it to onReviewIineClicked.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.AdapterView;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.data.Review;

class BookDetailFragment$29 implements AdapterView.OnItemClickListener {
    final BookDetailFragment this$0;

    BookDetailFragment$29(BookDetailFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Review review = (Review) this.this$0.reviewList.getItemAtPosition(position);
        // Only a click whose view has id iine_count is forwarded; clicks on any other view are
        // ignored after the lookup.
        if (view.getId() == R.id.iine_count) {
            BookDetailFragment.onReviewIineClicked(this.this$0, review);
        }
    }
}
