/*
 * Binds a MyPostListAdapter.ViewHolder to the views of its row. inject looks up each required
 * child by id, casts it to the type of the holder field and stores it there. It also attaches
 * click listeners to the delete, notification and item_base views, and all three call the holder's
 * itemClicked. reset nulls the same eight fields, so the holder stops referring to the row's
 * views.
 */
package jp.quatenex.linemanga.android.adapter;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.quatenex.linemanga.android.R;

public class MyPostListAdapter$ViewHolder$$ViewInjector<T extends MyPostListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView makes ButterKnife throw when the id is absent from the row, and the
        // quoted text names the field in that error. Every lookup below follows the same pattern.
        view = finder.findRequiredView(source, R.id.product_title, "field 'productTitleView'");
        target.productTitleView = finder.castView(view, R.id.product_title, "field 'productTitleView'");
        view = finder.findRequiredView(source, R.id.book_title, "field 'bookTitleView'");
        target.bookTitleView = finder.castView(view, R.id.book_title, "field 'bookTitleView'");
        view = finder.findRequiredView(source, R.id.date, "field 'dateView'");
        target.dateView = finder.castView(view, R.id.date, "field 'dateView'");
        view = finder.findRequiredView(source, R.id.delete, "field 'deleteView' and method 'itemClicked'");
        // There is no castView here because deleteView is declared as a plain View.
        target.deleteView = view;
        // DebouncingOnClickListener drops a click that arrives while an earlier one is still being
        // handled, so a quick double tap produces a single itemClicked.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.itemClicked(view);
            }
        });
        view = finder.findRequiredView(source, R.id.notification, "field 'notificationView' and method 'itemClicked'");
        target.notificationView = finder.castView(view, R.id.notification, "field 'notificationView'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.itemClicked(view);
            }
        });
        view = finder.findRequiredView(source, R.id.body, "field 'bodyView'");
        target.bodyView = finder.castView(view, R.id.body, "field 'bodyView'");
        view = finder.findRequiredView(source, R.id.iine_count, "field 'iineView'");
        target.iineView = finder.castView(view, R.id.iine_count, "field 'iineView'");
        view = finder.findRequiredView(source, R.id.rating, "field 'ratingView'");
        target.ratingView = finder.castView(view, R.id.rating, "field 'ratingView'");
        // item_base has no holder field; it is looked up only so it can receive the click
        // listener.
        view = finder.findRequiredView(source, R.id.item_base, "method 'itemClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.itemClicked(view);
            }
        });
    }

    @Override public void reset(T target) {
        target.productTitleView = null;
        target.bookTitleView = null;
        target.dateView = null;
        target.deleteView = null;
        target.notificationView = null;
        target.bodyView = null;
        target.iineView = null;
        target.ratingView = null;
    }
}
