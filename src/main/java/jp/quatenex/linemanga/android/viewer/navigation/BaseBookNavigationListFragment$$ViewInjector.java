/*
 * Binds the list and empty-text views of a BaseBookNavigationListFragment by id when
 * ButterKnife.inject(this, view) runs in its onCreateView, and clears both fields in reset.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class BaseBookNavigationListFragment$$ViewInjector<T extends BaseBookNavigationListFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        // findRequiredView fails if the id is absent, so the inflated layout must contain both
        // list and empty_text.
        target.mListView = (ListView) finder.castView((View) finder.findRequiredView(source, R.id.list, "field 'mListView'"), R.id.list, "field 'mListView'");
        target.mEmptyTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.empty_text, "field 'mEmptyTextView'"), R.id.empty_text, "field 'mEmptyTextView'");
    }

    @Override
    public void reset(T target) {
        target.mListView = null;
        target.mEmptyTextView = null;
    }
}
