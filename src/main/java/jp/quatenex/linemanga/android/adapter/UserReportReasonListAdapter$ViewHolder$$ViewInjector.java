/*
 * inject looks up the row's label view, fails with the quoted description if the layout lacks it,
 * and casts it into labelView; reset sets labelView back to null.
 */
package jp.quatenex.linemanga.android.adapter;

import android.view.View;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

/**
 * Binds a reason row's label.
 */
public class UserReportReasonListAdapter$ViewHolder$$ViewInjector<T extends UserReportReasonListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view = finder.findRequiredView(source, R.id.label, "field 'labelView'");
        target.labelView = finder.castView(view, R.id.label, "field 'labelView'");
    }

    @Override public void reset(T target) {
        target.labelView = null;
    }
}
