/*
 * Dismiss listener that reloads the activity's comments whenever the attached dialog closes,
 * whether it was dismissed or cancelled.
 */
package jp.quatenex.linemanga.android;

import android.content.DialogInterface;

class CommentListActivity$12 implements DialogInterface.OnDismissListener {
    final CommentListActivity activity;

    CommentListActivity$12(CommentListActivity commentListActivity) {
        this.activity = commentListActivity;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        CommentListActivity.reloadComments(this.activity);
    }
}
