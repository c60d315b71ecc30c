/*
 * Binds the two views that the layout must contain to fields of a LicenseActivity.
 * findRequiredView fails when an id is absent, and the string names the field in that error.
 * castView then converts the view to the field's type.
 */
package jp.quatenex.linemanga.android;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Binds the licence list and the header title.
 */
public class LicenseActivity$$ViewInjector<T extends LicenseActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.recycler_view, "field 'recyclerView'");
        target.recyclerView = finder.castView(view, R.id.recycler_view, "field 'recyclerView'");
        view = finder.findRequiredView(source, R.id.header_center_text_title, "field 'headerTitle'");
        target.headerTitle = finder.castView(view, R.id.header_center_text_title, "field 'headerTitle'");
    }

    @Override public void reset(T target) {
        // Clearing both fields stops the target from holding the views after unbinding.
        target.recyclerView = null;
        target.headerTitle = null;
    }
}
