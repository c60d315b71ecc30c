/*
 * Binds the header views of a WebViewActivity to its fields and wires up the close button. inject
 * looks up each required view by id in the source, casts it to the field's type and assigns it. It
 * also puts a debounced click listener on the right header image that calls close(). reset sets
 * the same four fields back to null so the activity no longer holds the views after unbinding.
 */
package jp.quatenex.linemanga.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.quatenex.linemanga.android.ui.TitleProgressBar;

public class WebViewActivity$$ViewInjector<T extends WebViewActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.header_center_text_title, "field 'mHeaderCenterTextTitleView'");
        target.mHeaderCenterTextTitleView = finder.castView(view, R.id.header_center_text_title, "field 'mHeaderCenterTextTitleView'");
        view = finder.findRequiredView(source, R.id.header_right_image, "field 'mHeaderRightImageView' and method 'close'");
        target.mHeaderRightImageView = finder.castView(view, R.id.header_right_image, "field 'mHeaderRightImageView'");
        // The listener is attached to the same view just stored in mHeaderRightImageView, so
        // tapping that image finishes the activity through close().
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(View view) {
                    target.close();
                }
            });
        view = finder.findRequiredView(source, R.id.title_progress, "field 'mHeaderProgress'");
        target.mHeaderProgress = finder.castView(view, R.id.title_progress, "field 'mHeaderProgress'");
        view = finder.findRequiredView(source, R.id.header_layout, "field 'mHeaderLayout'");
        target.mHeaderLayout = view;
    }

    @Override public void reset(T target) {
        target.mHeaderCenterTextTitleView = null;
        target.mHeaderRightImageView = null;
        target.mHeaderProgress = null;
        target.mHeaderLayout = null;
    }
}
