/*
 * Binds CommentListActivity's view fields to views found by resource id in a source, and attaches
 * click handlers to the two sort tabs and the post button. Every lookup is required, so inject
 * must run once the layout holding all these ids exists, and an id missing from it makes the
 * lookup fail. reset later clears the same view fields, but the click listeners stay attached to
 * the views.
 */
package jp.quatenex.linemanga.android;

import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class CommentListActivity$$ViewInjector<T extends jp.quatenex.linemanga.android.CommentListActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // view is a scratch holder: each lookup lands here first and is then cast to the field's
    // declared type.
    View view;
    view = finder.findRequiredView(source, R.id.root, "field 'mRoot'");
    target.mRoot = finder.castView(view, R.id.root, "field 'mRoot'");
    // Fields declared as plain View need no cast, so the lookup result is assigned directly.
    target.mProgressView = finder.findRequiredView(source, R.id.progress, "field 'mProgressView'");
    view = finder.findRequiredView(source, R.id.title, "field 'mTitleView'");
    target.mTitleView = finder.castView(view, R.id.title, "field 'mTitleView'");
    view = finder.findRequiredView(source, R.id.list_view_pager, "field 'mListViewPager'");
    target.mListViewPager = finder.castView(view, R.id.list_view_pager, "field 'mListViewPager'");
    target.mEmptyView = finder.findRequiredView(source, R.id.empty, "field 'mEmptyView'");
    target.mInputLayoutView = finder.findRequiredView(source, R.id.input_layout, "field 'mInputLayoutView'");
    view = finder.findRequiredView(source, R.id.comment, "field 'mCommentView'");
    target.mCommentView = finder.castView(view, R.id.comment, "field 'mCommentView'");
    view = finder.findRequiredView(source, R.id.comment_status, "field 'mCommentStatusView'");
    target.mCommentStatusView = finder.castView(view, R.id.comment_status, "field 'mCommentStatusView'");
    // The description names both the field and the click method, so a failed lookup points at both
    // bindings.
    view = finder.findRequiredView(source, R.id.iine_tab, "field 'mIineTab' and method 'showListSortByIine'");
    target.mIineTab = finder.castView(view, R.id.iine_tab, "field 'mIineTab'");
    // DebouncingOnClickListener ignores rapid repeated clicks, so a quick double tap on the tab
    // calls showListSortByIine once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.showListSortByIine();
        }
      });
    view = finder.findRequiredView(source, R.id.post_tab, "field 'mPostTab' and method 'showListSortByPost'");
    target.mPostTab = finder.castView(view, R.id.post_tab, "field 'mPostTab'");
    // The post tab gets the same debounced handling, switching the list to the post sort.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.showListSortByPost();
        }
      });
    target.mIineTabSubbar = finder.findRequiredView(source, R.id.iine_tab_subbar, "field 'mIineTabSubbar'");
    target.mPostTabSubbar = finder.findRequiredView(source, R.id.post_tab_subbar, "field 'mPostTabSubbar'");
    target.mSubbarLayout = finder.findRequiredView(source, R.id.subbar_layout, "field 'mSubbarLayout'");
    view = finder.findRequiredView(source, R.id.iine_tab_text, "field 'iineTabText'");
    target.iineTabText = finder.castView(view, R.id.iine_tab_text, "field 'iineTabText'");
    view = finder.findRequiredView(source, R.id.post_tab_text, "field 'postTabText'");
    target.postTabText = finder.castView(view, R.id.post_tab_text, "field 'postTabText'");
    target.mCommentDetailLayout = finder.findRequiredView(source, R.id.comment_detail_layout, "field 'mCommentDetailLayout'");
    // The post button is looked up only to attach its listener; no field keeps it, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.post, "method 'prepareToPost'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.prepareToPost();
        }
      });
  }

  /**
   * Clears exactly the fields that inject set, so the activity stops holding the view tree;
   * listeners are not removed and still refer to target.
   */
  @Override public void reset(T target) {
    target.mRoot = null;
    target.mProgressView = null;
    target.mTitleView = null;
    target.mListViewPager = null;
    target.mEmptyView = null;
    target.mInputLayoutView = null;
    target.mCommentView = null;
    target.mCommentStatusView = null;
    target.mIineTab = null;
    target.mPostTab = null;
    target.mIineTabSubbar = null;
    target.mPostTabSubbar = null;
    target.mSubbarLayout = null;
    target.iineTabText = null;
    target.postTabText = null;
    target.mCommentDetailLayout = null;
  }
}
