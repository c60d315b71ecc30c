/*
 * Generated view binding for IndiesProductDetailFragment: inject looks up each required view by id
 * in the given source and stores it in the matching package-visible field, casting only the
 * chapter list to ListView. reset nulls the same four fields.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class IndiesProductDetailFragment$$ViewInjector<T extends IndiesProductDetailFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.chapter_list, "field 'mChapterList'");
    target.mChapterList = (ListView) finder.castView(view, R.id.chapter_list, "field 'mChapterList'");
    view = finder.findRequiredView(source, R.id.header_base, "field 'mHeader'");
    target.mHeader = view;
    view = finder.findRequiredView(source, R.id.periodic_detail_title_base, "field 'mTitleView'");
    target.mTitleView = view;
    view = finder.findRequiredView(source, R.id.empty_view_base, "field 'mNoDistributeView'");
    target.mNoDistributeView = view;
  }

  /**
   * Clears every field that inject set, so the fragment keeps no references to views from a
   * destroyed layout.
   */
  @Override public void reset(T target) {
    target.mChapterList = null;
    target.mHeader = null;
    target.mTitleView = null;
    target.mNoDistributeView = null;
  }
}
