/*
 * Fills a LineMangaWebView's three view fields from the layout and wires its retry click, while
 * reset clears those fields again.
 */
package jp.quatenex.linemanga.android.ui;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.quatenex.linemanga.android.R;

/**
 * Binds the web view, its progress bar and error view, and the error view's retry button (the raw
 * id of @OnClick) to retry.
 */
public class LineMangaWebView$$ViewInjector<T extends LineMangaWebView> implements ButterKnife.Injector<T> {
    /**
     * findRequiredView fails when an id is missing from source, and castView checks the view's
     * type against the field, so each field is set only after both pass; the error view is kept as
     * a plain View with no cast.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.line_manga_webview_webview, "field 'mWebView'");
        target.mWebView = finder.castView(view, R.id.line_manga_webview_webview, "field 'mWebView'");
        view = finder.findRequiredView(source, R.id.line_manga_webview_progress, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.line_manga_webview_progress, "field 'mProgressBar'");
        target.mErrorView = finder.findRequiredView(source, R.id.line_manga_webview_error, "field 'mErrorView'");
        view = finder.findRequiredView(source, 2131231515, "method 'retry'");
        // The debouncing listener ignores clicks that arrive while an earlier click is still being
        // handled, so a quick double tap runs retry once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.retry();
            }
        });
    }

    /**
     * Only the three view fields are set to null; the retry listener set by inject stays on its
     * view.
     */
    @Override public void reset(T target) {
        target.mWebView = null;
        target.mProgressBar = null;
        target.mErrorView = null;
    }
}
