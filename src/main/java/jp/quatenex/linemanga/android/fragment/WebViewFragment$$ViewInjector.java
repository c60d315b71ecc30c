/*
 * Finds the view with the webview_container id in the source and stores it as the fragment's web
 * view container; reset clears that reference.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;

/**
 * Binds the container that the kept web view is added to.
 */
public class WebViewFragment$$ViewInjector<T extends WebViewFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // The view is required, so the lookup fails with the given description when it is missing.
        View view = finder.findRequiredView(source, R.id.webview_container, "field 'mWebViewContainer'");
        target.mWebViewContainer = finder.castView(view, R.id.webview_container, "field 'mWebViewContainer'");
    }

    @Override public void reset(T target) {
        target.mWebViewContainer = null;
    }
}
