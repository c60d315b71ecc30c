/*
 * Click handler that clears the pending delete comment id and closes the delete dialog without
 * calling deleteComment.
 */
package jp.quatenex.linemanga.android;

import android.view.View;

class CommentListActivity$7 implements View.OnClickListener {
    final CommentListActivity activity;

    CommentListActivity$7(CommentListActivity commentListActivity) {
        this.activity = commentListActivity;
    }

    public void onClick(View view) {
        this.activity.pendingDeleteCommentId = null;
        this.activity.deleteDialog.dismiss();
    }
}
