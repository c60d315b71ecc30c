/*
 * Click handler that runs the activity's confirmed action, then dismisses the dialog held in
 * deleteConfirmDialog.
 */
package jp.quatenex.linemanga.android;

import android.view.View;

class CommentListActivity$11 implements View.OnClickListener {
    /**
     * Activity whose action and dialog this listener uses.
     */
    final CommentListActivity activity;

    CommentListActivity$11(CommentListActivity commentListActivity) {
        this.activity = commentListActivity;
    }

    public void onClick(View view) {
        CommentListActivity.performConfirmedAction(this.activity);
        this.activity.deleteConfirmDialog.dismiss();
    }
}
