/*
 * Campaign screen that shows the invitation-code page in a WebView under a header with a title and
 * a close button. onCreateView inflates the layout, injects the views and attaches a WebView. That
 * WebView is created once per fragment instance and survives view recreation. onActivityCreated
 * clears session cookies and starts loader 1 only if the WebView has no page yet.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;

public class InvitationCodeFragment extends BaseInTabFragment {
    @InjectView(R.id.header_center_text_title)
    TextView mHeaderCenterTextTitleView;

    @InjectView(R.id.header_right_image)
    ImageView mHeaderRightImageView;

    @InjectView(R.id.webview_container)
    ViewGroup mWebViewContainerView;

    LineMangaWebView webView;

    public static InvitationCodeFragment newInstance() {
        return new InvitationCodeFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CookieManager.getInstance().removeSessionCookie();
        // A WebView kept from an earlier view already shows the page, so the loader runs only
        // while its URL is empty.
        if (TextUtils.isEmpty(webView.getUrl())) {
            getLoaderManager().initLoader(1, null, new InvitationCodeFragment$InvitationCodeLoaderCallbacks(this));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invitation_code_fragment, container, false);
        ButterKnife.inject(this, view);
        mHeaderCenterTextTitleView.setText(R.string.campaign);
        mHeaderCenterTextTitleView.setVisibility(View.VISIBLE);

        mHeaderRightImageView.setImageResource(R.drawable.icn_close);
        mHeaderRightImageView.setVisibility(View.VISIBLE);

        // The WebView and its URL listener are created only once, so a recreated view reuses the
        // same page.
        if (this.webView == null) {
            this.webView = new LineMangaWebView(getActivity());
            this.webView.setShouldOverrideUrlLoadingListener(new InvitationCodeFragment$1(this));
        }
        mWebViewContainerView.addView(this.webView);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The kept WebView must be detached here, because addView in the next onCreateView rejects
        // a view that still has a parent.
        mWebViewContainerView.removeView(this.webView);
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @OnClick({R.id.header_right_image})
    void close() {
        // Closing pops this fragment off the back stack.
        getFragmentManager().popBackStack();
    }
}
