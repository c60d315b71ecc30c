/*
 * Handles the reply to a wish-list change, where wish is the state that was requested. Both
 * outcomes call onWishRequestFinished first. Then, only while the fragment is attached to an
 * activity, they refresh the wish state. A successful add shows a tip dialog once, tracked by a
 * preference flag.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.SharedPreferences;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.PrefUtils;

class BookDetailFragment$39 extends DefaultErrorApiCallback<ApiResponse> {
    final BookDetailFragment fragment;
    final boolean wish;

    BookDetailFragment$39(BookDetailFragment fragment, boolean wish) {
        super();
        this.fragment = fragment;
        this.wish = wish;
    }

    @Override
    public void success(ApiResponse apiResponse) {
        super.success(apiResponse);
        BookDetailFragment.onWishRequestFinished(this.fragment);
        // The reply can arrive after the fragment is detached, so the UI work is skipped when
        // there is no activity.
        if (this.fragment.isAdded() && this.fragment.getActivity() != null) {
            BookDetailFragment.refreshWishState(this.fragment);
            if (this.wish) {
                PrefUtils prefUtils = PrefUtils.getInstance(this.fragment.getActivity());
                // The flag is written with apply before the dialog is shown, so the tip is not
                // shown again on a later add.
                if (!prefUtils.preferences.getBoolean("FIRST_TIME_WISH_LIST_TIP", false)) {
                    SharedPreferences.Editor editor = PrefUtils.getInstance(this.fragment.getActivity()).preferences.edit();
                    editor.putBoolean("FIRST_TIME_WISH_LIST_TIP", true);
                    editor.apply();
                    new AlertDialogHelper(this.fragment.getActivity()).createOkDialog(this.fragment.getString(R.string.first_wish_list_attention), null).show(this.fragment.getChildFragmentManager(), "CommonDialog");
                }
            }
        }
    }

    @Override
    public void failure(ApiResponse apiResponse) {
        super.failure(apiResponse);
        BookDetailFragment.onWishRequestFinished(this.fragment);
        if (this.fragment.isAdded() && this.fragment.getActivity() != null) {
            BookDetailFragment.refreshWishState(this.fragment);
            // Sets the book back to the opposite of the request: a failed add (wish true) leaves
            // it not wished, and the buttons are redrawn to match.
            this.fragment.book.setWishList(!this.wish);
            this.fragment.updateWishButtons();
        }
    }
}
