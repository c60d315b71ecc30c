/*
 * Text watcher that reports the comment's current length to the activity on each change; the
 * before and after callbacks deliberately do nothing.
 */
package jp.quatenex.linemanga.android;

import android.text.Editable;
import android.text.TextWatcher;

class CommentListActivity$4 implements TextWatcher {
    final CommentListActivity activity;

    CommentListActivity$4(CommentListActivity commentListActivity) {
        this.activity = commentListActivity;
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // The whole text's char count is sent, not the changed span's size; a null sequence
        // reports 0. For example, typing a fourth letter reports 4.
        CommentListActivity.onCommentLengthChanged(this.activity, charSequence != null ? charSequence.toString().length() : 0);
    }

    public void afterTextChanged(Editable editable) {
    }
}
