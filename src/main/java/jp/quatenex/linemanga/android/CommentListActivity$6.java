/*
 * Cancel listener that clears pendingDeleteCommentId to null when the dialog is cancelled.
 */
package jp.quatenex.linemanga.android;

import android.content.DialogInterface;

class CommentListActivity$6 implements DialogInterface.OnCancelListener {
    /**
     * Activity whose pending delete id is cleared.
     */
    final CommentListActivity activity;

    CommentListActivity$6(CommentListActivity commentListActivity) {
        this.activity = commentListActivity;
    }

    public void onCancel(DialogInterface dialogInterface) {
        this.activity.pendingDeleteCommentId = null;
    }
}
