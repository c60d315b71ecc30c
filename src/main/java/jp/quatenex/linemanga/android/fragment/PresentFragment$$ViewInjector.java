/*
 * Binder that ButterKnife.inject uses to fill PresentFragment's list, empty view and progress
 * fields from the inflated layout; reset clears them.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class PresentFragment$$ViewInjector<T extends jp.quatenex.linemanga.android.fragment.PresentFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails with the field name in its message when the id is absent, rather than
    // leaving the field null.
    view = (View) finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (ListView) finder.castView(view, R.id.list, "field 'mListView'");
    view = (View) finder.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mEmptyView = view;
    view = (View) finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = view;
  }

  @Override public void reset(T target) {
    target.mListView = null;
    target.mEmptyView = null;
    target.mProgress = null;
  }
}
