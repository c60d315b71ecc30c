/*
 * Click handler that reloads the activity's comments and then dismisses its delete-confirmation
 * dialog.
 */
package jp.quatenex.linemanga.android;

import android.view.View;

class CommentListActivity$10 implements View.OnClickListener {
    /**
     * Activity this listener acts on, set once at construction.
     */
    final CommentListActivity activity;

    CommentListActivity$10(CommentListActivity commentListActivity) {
        this.activity = commentListActivity;
    }

    public void onClick(View view) {
        CommentListActivity.reloadComments(this.activity);
        this.activity.deleteConfirmDialog.dismiss();
    }
}
