/*
 * Finds the view with the content id and stores it on the view holder as its content text view;
 * reset clears it.
 */
package jp.quatenex.linemanga.android.license;

import android.view.View;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

/**
 * Binds the row's text view.
 */
public class LicenseAdapter$LicenseViewHolder$$ViewInjector<T extends LicenseAdapter.LicenseViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view = finder.findRequiredView(source, R.id.content, "field 'content'");
        // castView converts the found view to the field's type.
        target.content = finder.castView(view, R.id.content, "field 'content'");
    }

    @Override public void reset(T target) {
        target.content = null;
    }
}
