/*
 * Binds the login screen's progress view and two login text views by id, and gives both text views
 * debouncing click listeners that call confirmWebLogin and confirmA2ALogin. reset nulls the three
 * fields again.
 */
package jp.quatenex.linemanga.android;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.linebd.lbdmanga.R;

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        target.mProgressView = finder.findRequiredView(source, R.id.progress, "field 'mProgressView'");
        // One lookup serves both the field and the click listener, so the description names both,
        // and a missing view fails injection with that text instead of leaving the field null.
        view = finder.findRequiredView(source, R.id.logininput, "field 'mLoginInput' and method 'confirmWebLogin'");
        target.mLoginInput = finder.castView(view, R.id.logininput, "field 'mLoginInput'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.confirmWebLogin();
            }
        });
        view = finder.findRequiredView(source, R.id.linelogin, "field 'mLineLogin' and method 'confirmA2ALogin'");
        target.mLineLogin = finder.castView(view, R.id.linelogin, "field 'mLineLogin'");
        view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
            @Override public void doClick(View p0) {
                target.confirmA2ALogin();
            }
        });
    }

    /**
     * Clears only the view fields; the listeners set in inject stay on the views themselves.
     */
    @Override public void reset(T target) {
        target.mProgressView = null;
        target.mLoginInput = null;
        target.mLineLogin = null;
    }
}
