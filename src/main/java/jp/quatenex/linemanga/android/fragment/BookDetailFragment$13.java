/*
 * Starts loading the top reviews for the fragment's book, allowing only one request at a time.
 */
package jp.quatenex.linemanga.android.fragment;

class BookDetailFragment$13 implements Runnable {
    final BookDetailFragment fragment;

    BookDetailFragment$13(BookDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Does nothing when the fragment is detached or isBusy is set; BookDetailFragment$13$1
        // clears the flag.
        if (this.fragment.isAdded() && !this.fragment.isBusy) {
            this.fragment.isBusy = true;
            this.fragment.reviewApi.getBookReviewTopList(this.fragment.book.id).enqueue(new BookDetailFragment$13$1(this));
        }
    }
}
