/*
 * Shows either a remote page or a given HTML string in one LineMangaWebView that outlives the
 * fragment's view. The factory methods put the source in the arguments, onCreateView attaches the
 * web view to the inflated container, onDestroyView detaches it, and onActivityCreated loads the
 * source.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.nio.charset.Charset;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;

public class WebViewFragment extends BaseFragment {

    @InjectView(R.id.webview_container) ViewGroup mWebViewContainer;
    /**
     * Created once and reused each time the view is re-created, so it keeps its loaded page while
     * the fragment instance lives.
     */
    private LineMangaWebView webView;

    public static WebViewFragment newInstanceWithUrl(final String url) {
        final WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(createArguments(url, null));
        return fragment;
    }

    public static WebViewFragment newInstanceWithHtml(final String html) {
        final WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(createArguments(null, html));
        return fragment;
    }

    private static Bundle createArguments(final String url, final String html) {
        final Bundle bundle = new Bundle();
        bundle.putString("Url", url);
        bundle.putString("Html", html);
        return bundle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.webview_fragment, container, false);
        ButterKnife.inject(this, view);

        if ( webView == null ) {
            webView = new LineMangaWebView(getActivity());
        }

        mWebViewContainer.addView(webView);

        return view;
    }

    @Override
    public void onDestroyView() {

        // Detaching here lets the same web view be added to the next container, since a view can
        // have only one parent.
        mWebViewContainer.removeView(webView);
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-empty URL means the reused web view already holds a page, so nothing is loaded
        // again. When both keys are set, the URL wins over the HTML.
        if ( TextUtils.isEmpty(webView.getUrl()) ) {
            final Bundle bundle = getArguments();
            if ( bundle != null ) {
                if ( !TextUtils.isEmpty(bundle.getString("Url")) ) {
                    if ( bundle.getString("Url").equals(LineManga.getInstance().lastNoticeKey) ) {
                        webView.setIsForIab(true);
                    }
                    webView.loadUrl(bundle.getString("Url"));
                } else if ( !TextUtils.isEmpty(bundle.getString("Html")) ) {
                    // The HTML is passed as base64 of its UTF-8 bytes so characters such as '#' or
                    // '%' and non-ASCII text arrive unchanged. NO_WRAP keeps the encoding free of
                    // line breaks.
                    final String encodedHtml = Base64.encodeToString(bundle.getString("Html").getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
                    webView.mWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
                }
            }
        }
    }
}
