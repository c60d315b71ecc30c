/*
 * Binds the four view fields of the novel viewer activity to views in its inflated layout, and
 * clears them again. inject looks up each id as a required view and casts it where the field type
 * needs that. reset nulls the same four fields.
 */
package jp.quatenex.linemanga.android.viewer;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.viewer.access.NovelPageView;

public class BaseLineMangaNovelViewerActivity$$ViewInjector<T extends BaseLineMangaNovelViewerActivity> implements ButterKnife.Injector<T> {
    /**
     * Each lookup passes the field's description, so Butter Knife's error for a missing id names
     * the field. mBookMarkLayout is a plain View and needs no cast.
     */
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.book_page_view, "field 'mBookPageView'");
        target.mBookPageView = finder.castView(view, R.id.book_page_view, "field 'mBookPageView'");
        view = finder.findRequiredView(source, R.id.menu_container, "field 'mMenuContainerView'");
        target.mMenuContainerView = finder.castView(view, R.id.menu_container, "field 'mMenuContainerView'");
        view = finder.findRequiredView(source, R.id.end_view_container, "field 'mEndViewContainerView'");
        target.mEndViewContainerView = finder.castView(view, R.id.end_view_container, "field 'mEndViewContainerView'");
        view = finder.findRequiredView(source, R.id.like_layout, "field 'mBookMarkLayout'");
        target.mBookMarkLayout = view;
    }

    /**
     * Nulls every field that inject assigned, so the target keeps no references to views that have
     * been torn down.
     */
    @Override public void reset(T target) {
        target.mBookPageView = null;
        target.mMenuContainerView = null;
        target.mEndViewContainerView = null;
        target.mBookMarkLayout = null;
    }
}
