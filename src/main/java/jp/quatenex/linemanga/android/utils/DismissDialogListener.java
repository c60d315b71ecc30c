/*
 * Dismisses the dialog that ShareDialogCallback stores on its ShareUtil when clicked, and does
 * nothing if no dialog has been stored yet.
 */
package jp.quatenex.linemanga.android.utils;

import android.view.View;

class DismissDialogListener implements View.OnClickListener {
    final ShareDialogCallback callback;

    DismissDialogListener(ShareDialogCallback shareDialogCallback) {
        this.callback = shareDialogCallback;
    }

    @Override
    public void onClick(View v) {
        if (callback.shareUtil.dialog != null) {
            callback.shareUtil.dialog.dismiss();
        }
    }
}
