/*
 * Binds InvitationCodeFragment's three view fields from its inflated layout and wires the close
 * click. ButterKnife.inject in onCreateView runs inject, and ButterKnife.reset in onDestroyView
 * runs reset.
 */
package jp.quatenex.linemanga.android.fragment;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import jp.linebd.lbdmanga.R;

public class InvitationCodeFragment$$ViewInjector<T extends jp.quatenex.linemanga.android.fragment.InvitationCodeFragment> implements Injector<T> {
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the given description when the layout lacks the id, so each of
    // the three ids must be present.
    view = finder.findRequiredView(source, R.id.header_center_text_title, "field 'mHeaderCenterTextTitleView'");
    target.mHeaderCenterTextTitleView = finder.castView(view, R.id.header_center_text_title, "field 'mHeaderCenterTextTitleView'");
    view = finder.findRequiredView(source, R.id.header_right_image, "field 'mHeaderRightImageView' and method 'close'");
    target.mHeaderRightImageView = finder.castView(view, R.id.header_right_image, "field 'mHeaderRightImageView'");
    // The close listener goes on the same view that is bound to mHeaderRightImageView.
    view.setOnClickListener(new InvitationCodeFragment$$ViewInjector$1(this, target));
    view = finder.findRequiredView(source, R.id.webview_container, "field 'mWebViewContainerView'");
    target.mWebViewContainerView = finder.castView(view, R.id.webview_container, "field 'mWebViewContainerView'");
  }

  @Override public void reset(T target) {
    // Nulling the fields stops the fragment from holding a destroyed view hierarchy while it stays
    // alive.
    target.mHeaderCenterTextTitleView = null;
    target.mHeaderRightImageView = null;
    target.mWebViewContainerView = null;
  }
}
