/*
 * Binds ten view fields of a ShortenChargeFragment to views found by id in an inflated layout, and
 * clears them again. ShortenChargeFragment.onCreateView calls ButterKnife.inject(this, top), which
 * reaches inject with that root view as source. reset sets every field back to null, which is why
 * the fragment checks views such as mProgressBar for null before it touches them.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ui.HeaderFooterGridView;

public class ShortenChargeFragment$$ViewInjector<T extends ShortenChargeFragment> implements ButterKnife.Injector<T> {
    /**
     * Each lookup uses findRequiredView, which throws an exception naming the field when the id is
     * not in the source layout. castView then checks the found view against the field's declared
     * type, so a layout change that swaps a widget class fails here and not later.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        target.mGridView = (HeaderFooterGridView) finder.castView((View) finder.findRequiredView(source, R.id.list, "field 'mGridView'"), R.id.list, "field 'mGridView'");
        target.mSearchGridView = (HeaderFooterGridView) finder.castView((View) finder.findRequiredView(source, R.id.search_list, "field 'mSearchGridView'"), R.id.search_list, "field 'mSearchGridView'");
        target.mSearchHint = (View) finder.findRequiredView(source, R.id.search_hint, "field 'mSearchHint'");
        target.mHeaderText = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.header_center_text_title, "field 'mHeaderText'"), R.id.header_center_text_title, "field 'mHeaderText'");
        target.mProgressBar = (ProgressBar) finder.castView((View) finder.findRequiredView(source, R.id.progress, "field 'mProgressBar'"), R.id.progress, "field 'mProgressBar'");
        target.mProductContentView = (View) finder.findRequiredView(source, R.id.product_content, "field 'mProductContentView'");
        target.mCoverLayout = (View) finder.findRequiredView(source, R.id.cover_layout, "field 'mCoverLayout'");
        target.mSearchLayout = (View) finder.findRequiredView(source, R.id.search_layout, "field 'mSearchLayout'");
        target.mSearchEditText = (EditText) finder.castView((View) finder.findRequiredView(source, R.id.search_edit_text, "field 'mSearchEditText'"), R.id.search_edit_text, "field 'mSearchEditText'");
        target.mSearchClearButton = (View) finder.findRequiredView(source, R.id.search_clear_button, "field 'mSearchClearButton'");
    }

    /**
     * Drops every view reference so the fragment no longer holds views from a layout that is gone.
     */
    @Override public void reset(T target) {
        target.mGridView = null;
        target.mSearchGridView = null;
        target.mSearchHint = null;
        target.mHeaderText = null;
        target.mProgressBar = null;
        target.mProductContentView = null;
        target.mCoverLayout = null;
        target.mSearchLayout = null;
        target.mSearchEditText = null;
        target.mSearchClearButton = null;
    }
}
