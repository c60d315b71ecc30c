/*
 * Handles the book detail reply and decides where the screen goes next. On success it first sets
 * progress and view visibility according to the enter transition. Then, while the fragment is
 * attached, it stores the result and branches on the book: a missing book or empty id shows a
 * not-distributed dialog, and a book outside the distribution region shows a no-service-region
 * dialog. A periodic book opens a product detail in the FREE tab, a distributed book is loaded or
 * kept, and anything else shows the not-available state. Failure shows the views, hides progress
 * and calls onDetailFailed.
 */
package jp.quatenex.linemanga.android.fragment;

import android.text.TextUtils;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.BookDetailResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;

class BookDetailFragment$9 extends DefaultErrorApiCallback {
    final BookDetailFragment fragment;

    BookDetailFragment$9(BookDetailFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void success(ApiResponse apiResponse) {
        BookDetailResult response = (BookDetailResult) apiResponse;
        super.success(response);
        BookDetailFragment.onDetailRequestStarted(this.fragment);
        // Without an enter transition, the views are shown and progress hidden at once; with one,
        // progress is hidden here only if transitionEnded is already true.
        if (!this.fragment.hasEnterTransition) {
            this.fragment.showDetailViews();
            this.fragment.hideProgress();
        }
        if (this.fragment.transitionEnded) {
            this.fragment.hideProgress();
        }
        if (this.fragment.isAdded()) {
            this.fragment.detailResult = response.getResult();
            Book book = this.fragment.detailResult.getBook();
            if (book == null || TextUtils.isEmpty(book.id)) {
                CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(this.fragment.getActivity());
                dialogBuilder.setMessageOnlyText(this.fragment.getString(R.string.no_distribution)).setCancelText(this.fragment.getString(R.string.lm_ok)).setCancelListener(new BookDetailFragment$9$1(this));
                dialogBuilder.dialog.show(this.fragment.getChildFragmentManager(), "dialog_not_distributed_error_message");
            } else if (book.distribution_region) {
                Product product;
                // A periodic book is opened by its product id in the FREE tab instead of on this
                // screen.
                if (book.is_periodic) {
                    product = new Product();
                    product.id = book.productId;
                    this.fragment.notifyTabReselected();
                    this.fragment.setTabFragment(LineMangaBaseTabActivity.TabType.FREE, PeriodicProductDetailFragment.newInstanceForProduct(product));
                } else if (book.hasDistributed()) {
                    // While a return is pending and not yet done, only the book is kept and the
                    // views are not reset; otherwise the views are reset and the book is loaded.
                    if (!this.fragment.returnPending || this.fragment.returnDone) {
                        BookDetailFragment.resetDetailViews(this.fragment);
                        this.fragment.loadBookDetails(book);
                    } else {
                        this.fragment.book = book;
                    }
                    BookDetailFragment.onDetailBound(this.fragment);
                } else {
                    BookDetailFragment.showNotAvailable(this.fragment);
                }
            } else {
                CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(this.fragment.getActivity());
                dialogBuilder.setMessageOnlyText(this.fragment.getString(R.string.error_no_service_region)).setCancelText(this.fragment.getString(R.string.lm_ok)).setCancelListener(new BookDetailFragment$9$2(this));
                dialogBuilder.dialog.show(this.fragment.getChildFragmentManager(), "dialog_tag_no_service_region_message");
            }
        }
    }

    @Override
    public void failure(ApiResponse apiResponse) {
        super.failure(apiResponse);
        BookDetailFragment.onDetailRequestStarted(this.fragment);
        this.fragment.showDetailViews();
        this.fragment.hideProgress();
        BookDetailFragment.onDetailFailed(this.fragment);
    }
}
