/*
 * Finds the view with the header id and stores it on the view holder as its header text view;
 * reset clears it.
 */
package jp.quatenex.linemanga.android.license;

import android.view.View;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

/**
 * Binds the row's text view.
 */
public class LicenseAdapter$LicenseHeaderViewHolder$$ViewInjector<T extends LicenseAdapter.LicenseHeaderViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view = finder.findRequiredView(source, R.id.header, "field 'header'");
        // castView converts the found view to the field's type.
        target.header = finder.castView(view, R.id.header, "field 'header'");
    }

    @Override public void reset(T target) {
        target.header = null;
    }
}
