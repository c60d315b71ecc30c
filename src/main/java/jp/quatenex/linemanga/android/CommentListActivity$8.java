/*
 * Click handler that calls the activity's deleteComment and then dismisses deleteDialog.
 */
package jp.quatenex.linemanga.android;

import android.view.View;

class CommentListActivity$8 implements View.OnClickListener {
    /**
     * Activity whose delete and dialog this listener uses.
     */
    final CommentListActivity activity;

    CommentListActivity$8(CommentListActivity commentListActivity) {
        this.activity = commentListActivity;
    }

    public void onClick(View view) {
        CommentListActivity.deleteComment(this.activity);
        this.activity.deleteDialog.dismiss();
    }
}
