/*
 * Binds nine views of a comment row onto the holder. Three of them, delete, iine count and report,
 * share one click listener that calls itemClick, and reset nulls the same nine fields so the
 * holder keeps no views afterwards.
 */
package jp.quatenex.linemanga.android.adapter;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.quatenex.linemanga.android.R;

/**
 * Binds a comment row's views and forwards taps on delete, iine and report (the raw ids of the
 * holder's @OnClick) to itemClick.
 */
public class CommentListAdapter$ViewHolder$$ViewInjector<T extends CommentListAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // Each findRequiredView fails with its quoted description if the id is missing from the
        // row layout, and castView then casts the view to the field's declared type.
        View view;
        view = finder.findRequiredView(source, R.id.best_icon, "field 'bestIcon'");
        target.bestIcon = finder.castView(view, R.id.best_icon, "field 'bestIcon'");
        view = finder.findRequiredView(source, R.id.nickname, "field 'nicknameView'");
        target.nicknameView = finder.castView(view, R.id.nickname, "field 'nicknameView'");
        view = finder.findRequiredView(source, R.id.date, "field 'dateView'");
        target.dateView = finder.castView(view, R.id.date, "field 'dateView'");
        view = finder.findRequiredView(source, R.id.body, "field 'bodyView'");
        target.bodyView = finder.castView(view, R.id.body, "field 'bodyView'");
        view = finder.findRequiredView(source, R.id.thumbnail, "field 'thumbnailView'");
        target.thumbnailView = finder.castView(view, R.id.thumbnail, "field 'thumbnailView'");
        // progressBar, deleteView and reportView are stored as plain View, so no cast is made for
        // them.
        target.progressBar = finder.findRequiredView(source, R.id.image_progress, "field 'progressBar'");
        // One listener serves all three clickable views, so itemClick receives only the tapped
        // View and has to tell delete, iine and report apart from it. The debouncing base filters
        // out repeated taps in quick succession.
        DebouncingOnClickListener click = new DebouncingOnClickListener() {
            @Override public void doClick(View view) {
                target.itemClick(view);
            }
        };
        target.deleteView = finder.findRequiredView(source, 2131231006, "field 'deleteView' and method 'itemClick'");
        target.deleteView.setOnClickListener(click);
        view = finder.findRequiredView(source, 2131231170, "field 'iineCountView' and method 'itemClick'");
        target.iineCountView = finder.castView(view, 2131231170, "field 'iineCountView'");
        view.setOnClickListener(click);
        target.reportView = finder.findRequiredView(source, 2131231505, "field 'reportView' and method 'itemClick'");
        target.reportView.setOnClickListener(click);
    }

    @Override public void reset(T target) {
        target.bestIcon = null;
        target.nicknameView = null;
        target.dateView = null;
        target.bodyView = null;
        target.deleteView = null;
        target.reportView = null;
        target.thumbnailView = null;
        target.progressBar = null;
        target.iineCountView = null;
    }
}
