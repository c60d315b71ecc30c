/*
 * Runnable that empties both comment pages, zeroes the count, switches to the post sort, refreshes
 * the comment views and then reloads comments.
 */
package jp.quatenex.linemanga.android;

class CommentListActivity$5 implements Runnable {
    final CommentListActivity activity;

    CommentListActivity$5(CommentListActivity commentListActivity) {
        this.activity = commentListActivity;
    }

    public void run() {
        this.activity.pagerAdapter.firstPage.items.clear();
        this.activity.pagerAdapter.secondPage.items.clear();
        // The count is reset before updateCommentViews so the views refresh from the emptied state
        // before the reload is started.
        this.activity.commentCount = 0;
        this.activity.showListSortByPost();
        CommentListActivity.updateCommentViews(this.activity);
        CommentListActivity.reloadComments(this.activity);
    }
}
