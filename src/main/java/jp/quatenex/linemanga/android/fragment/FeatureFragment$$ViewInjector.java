/*
 * Binds the header title, close image and web view container of a FeatureFragment layout to the
 * fragment's fields, and clears them again. inject looks up each view by id in the source, fails
 * if it is absent, casts it to the field's type and stores it. reset sets the same three fields
 * back to null.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;
import butterknife.internal.DebouncingOnClickListener;

import jp.linebd.lbdmanga.R;

public class FeatureFragment$$ViewInjector<T extends FeatureFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_center_text_title, "field 'mHeaderCenterTextTitleView'");
    target.mHeaderCenterTextTitleView = finder.castView(view, R.id.header_center_text_title, "field 'mHeaderCenterTextTitleView'");
    // The description names both the field and the close method, so a missing view is reported
    // against both bindings.
    view = finder.findRequiredView(source, R.id.header_right_image, "field 'mHeaderRightImageView' and method 'close'");
    target.mHeaderRightImageView = finder.castView(view, R.id.header_right_image, "field 'mHeaderRightImageView'");
    // A tap on the close image calls target.close(); the debouncing listener merges rapid repeated
    // taps into one call.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v
        ) {
          target.close();
        }
      });
    view = finder.findRequiredView(source, R.id.webview_container, "field 'mWebViewContainerView'");
    target.mWebViewContainerView = finder.castView(view, R.id.webview_container, "field 'mWebViewContainerView'");
  }

  @Override public void reset(T target) {
    target.mHeaderCenterTextTitleView = null;
    target.mHeaderRightImageView = null;
    target.mWebViewContainerView = null;
  }
}
