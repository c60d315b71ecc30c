/*
 * Calls Utils.expandTouchArea on the fragment's showAll view with offsets -20, -20, 20, 20.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.utils.Utils;

class BookDetailFragment$27 implements Runnable {
    final BookDetailFragment this$0;

    BookDetailFragment$27(BookDetailFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        Utils.expandTouchArea(this.this$0.showAll, -20, -20, 20, 20);
    }
}
