/*
 * Sets a ScrollBarView's mScrollbar from the view with id scroll_bar, failing if it is missing or
 * of the wrong type; reset sets it back to null.
 */
package jp.quatenex.linemanga.android.ui;

import android.view.View;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

/**
 * Binds the bar of the HTML novel viewer's scroll bar.
 */
public class ScrollBarView$$ViewInjector<T extends ScrollBarView> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.scroll_bar, "field 'mScrollbar'");
        target.mScrollbar = finder.castView(view, R.id.scroll_bar, "field 'mScrollbar'");
    }

    @Override public void reset(T target) {
        target.mScrollbar = null;
    }
}
