/*
 * Manages a content view and a progress view that the subclass's layout supplies under fixed ids.
 * Subclasses toggle the two independently while loading.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.linemanga.android.R;

public abstract class BaseInTabContentAndProgressFragment extends BaseFadeAnimationInTabFragment {

    protected View contentView;
    private View progressView;

    /**
     * Must run before the show and hide helpers have any effect: until then both fields are null
     * and those helpers do nothing. If rootLayout lacks either id, setVisibility throws a
     * NullPointerException. Both views start GONE, so nothing shows until a helper is called.
     */
    protected final void bindViews(ViewGroup rootLayout) {
        contentView = rootLayout.findViewById(R.id.content);
        contentView.setVisibility(View.GONE);
        progressView = rootLayout.findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);
    }

    protected final void showContent() {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    protected final void hideContent() {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    protected final void showProgressView() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }
    protected final void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }
}
