/*
 * Looks up the post list, the empty view and the progress view in the source and stores them on
 * the fragment, routing list item clicks to its onItemClick. reset drops the three references
 * again.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

/**
 * Binds the post list, its empty view and progress, and sends the list's item clicks to
 * onItemClick.
 */
public class MyPostListFragment$$ViewInjector<T extends MyPostListFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view = finder.findRequiredView(source, R.id.list, "field 'mListView' and method 'onItemClick'");
        // The same view is then cast to AdapterView to attach the click listener, so the view with
        // the list id must be one.
        target.mListView = finder.castView(view, R.id.list, "field 'mListView'");
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                target.onItemClick(parent, view, position, id);
            }
        });
        target.mEmptyView = finder.findRequiredView(source, R.id.empty, "field 'mEmptyView'");
        target.mProgressBar = finder.findRequiredView(source, R.id.progress, "field 'mProgressBar'");
    }

    @Override public void reset(T target) {
        target.mListView = null;
        target.mEmptyView = null;
        target.mProgressBar = null;
    }
}
