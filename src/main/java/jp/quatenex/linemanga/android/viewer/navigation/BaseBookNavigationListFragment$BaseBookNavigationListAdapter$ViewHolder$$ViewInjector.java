/*
 * Fills a list row's ViewHolder with its text1, text2 and sep_top views when the holder's
 * constructor calls ButterKnife.inject, and nulls them in reset.
 */
package jp.quatenex.linemanga.android.viewer.navigation;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

public class BaseBookNavigationListFragment$BaseBookNavigationListAdapter$ViewHolder$$ViewInjector<T extends BaseBookNavigationListFragment.BaseBookNavigationListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        target.text1 = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text1, "field 'text1'"), R.id.text1, "field 'text1'");
        target.text2 = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.text2, "field 'text2'"), R.id.text2, "field 'text2'");
        // sep_top is kept as a plain View, so it needs no cast. Every id is required, so each row
        // layout must contain all three.
        target.sepTop = (View) finder.findRequiredView(source, R.id.sep_top, "field 'sepTop'");
    }

    @Override
    public void reset(T target) {
        target.text1 = null;
        target.text2 = null;
        target.sepTop = null;
    }
}
