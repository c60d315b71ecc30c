/*
 * Receives the Facebook share result that ShareUtil registers. On success it builds a close-only
 * completion dialog and stores it on ShareUtil.dialog, where DismissDialogListener can dismiss it.
 * Cancellation and errors are ignored.
 */
package jp.quatenex.linemanga.android.utils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.dialog.CommonDialog;

class ShareDialogCallback implements FacebookCallback<Sharer.Result> {

    final ShareUtil shareUtil;

    ShareDialogCallback(ShareUtil shareUtil) {
        this.shareUtil = shareUtil;
    }

    @Override
    public void onSuccess(Sharer.Result result) {
        // Storing the dialog on the shared ShareUtil is what lets the close button's listener find
        // it later.
        shareUtil.dialog = new CommonDialog.DialogBuilder(shareUtil.activity)
                .setCancelText(shareUtil.activity.getString(R.string.lm_close))
                .setMessage(shareUtil.activity.getString(R.string.send_complete))
                .hideOkButton().setCancelListener(new DismissDialogListener(this)).show(shareUtil.activity.getSupportFragmentManager());
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
    }
}
