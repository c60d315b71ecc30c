/*
 * Shows a feature page: a header with a title and close button above a web view whose HTML comes
 * from the feature detail API. onCreateView inflates and binds the layout and puts one
 * LineMangaWebView instance into the container; onDestroyView takes it out again so it can be
 * reused. onActivityCreated starts a fetch only while the web view has no URL. A background thread
 * reads the feature JSON and posts the title and HTML to a Handler created on the calling thread,
 * which fills the header and web view. The close button pops the back stack.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.concurrent.atomic.AtomicReference;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;
import jp.quatenex.linemanga.android.utils.APIClient;
import jp.quatenex.linemanga.android.utils.DebugLog;

import org.json.JSONObject;

public class FeatureFragment extends BaseInTabFragment {
    @InjectView(R.id.header_center_text_title)
    TextView mHeaderCenterTextTitleView;
    @InjectView(R.id.header_right_image)
    ImageView mHeaderRightImageView;
    @InjectView(R.id.webview_container)
    ViewGroup mWebViewContainerView;

    LineMangaWebView webView;

    /**
     * The id is kept in the arguments under "FeatureId", so it survives re-creation of the
     * fragment; onActivityCreated reads it back from there.
     */
    public static FeatureFragment newInstance(String feature_id) {
        FeatureFragment featureFragment = new FeatureFragment();
        Bundle b = new Bundle();
        b.putString("FeatureId", feature_id);
        featureFragment.setArguments(b);
        return featureFragment;
    }

    @OnClick(R.id.header_right_image)
    void close() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drop the session cookies held by the WebView.
        CookieManager.getInstance().removeSessionCookie();

        // The fetch runs only when getUrl() returns null or empty; otherwise the web view is left
        // as it is and the arguments are not read.
        String url = webView.getUrl();
        if (TextUtils.isEmpty(url)) {
            Bundle bundle = getArguments();
            String featureId = bundle.getString("FeatureId");
            if (!TextUtils.isEmpty(featureId)) {
                // Only the path and query are built here; the thread prefixes
                // APIClient.getBaseUrl(). For id 42 the path is /api/feature/detail?id=42.
                url = "/api/feature/detail?id=" + featureId;

                final String urlCopy = url;
                // The Handler is created on the thread running onActivityCreated, so handleMessage
                // runs on that thread's looper and may touch views; the background thread reaches
                // it through handlerRef.
                final AtomicReference<Handler> handlerRef = new AtomicReference<Handler>(new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // onDestroyView nulls the bound views through ButterKnife.reset, so a
                        // reply that arrives after the view is gone is dropped here.
                        if (mHeaderCenterTextTitleView == null) {
                            return;
                        }
                        HtmlObj obj = (HtmlObj) msg.obj;
                        mHeaderCenterTextTitleView.setText(obj.title);
                        // With a null base URL the HTML string itself is loaded as UTF-8
                        // text/html.
                        webView.mWebView.loadDataWithBaseURL(null, obj.html, "text/html", "utf-8", null);
                    }
                });
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new APIClient(getActivity()).getJsonObject(APIClient.getBaseUrl() + urlCopy);
                            // Expects a response shaped as result.feature with html and an
                            // optional title; a missing key or any other failure ends in the catch
                            // below and leaves the header and web view unchanged.
                            final JSONObject feature = json.getJSONObject("result").getJSONObject("feature");
                            DebugLog.log("feature = %s", feature.toString());
                            final String content = feature.getString("html");
                            // The title stays empty when the key is absent or holds JSON null.
                            String title = "";
                            if (feature.has("title") && ! feature.isNull("title")) {
                                title = feature.optString("title");
                            }
                            HtmlObj obj = new HtmlObj();
                            obj.html = content;
                            obj.title = title;
                            Message msg = new Message();
                            msg.obj = obj;
                            handlerRef.get().sendMessage(msg);
                        } catch (Exception e) {
                            // TODO エラー表示させるべきかここ
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feature_fragment, container, false);
        ButterKnife.inject(this, view);

        mHeaderCenterTextTitleView.setVisibility(View.VISIBLE);
        mHeaderCenterTextTitleView.setFreezesText(true);

        mHeaderRightImageView.setImageResource(R.drawable.icn_close);
        mHeaderRightImageView.setVisibility(View.VISIBLE);

        // The web view is created once for each fragment instance and is kept across
        // onDestroyView, so the same instance, with whatever it shows, returns when the view is
        // recreated.
        if (webView == null) {
            webView = new LineMangaWebView(getActivity());
        }
        mWebViewContainerView.addView(webView);
        return view;
    }


    @Override
    public void onDestroyView() {
        // Detaching here lets onCreateView add the same web view to a new container; a view that
        // still has a parent cannot be added again.
        mWebViewContainerView.removeView(webView);
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    /**
     * Carries the fetched HTML and title from the background thread to the handler in a single
     * Message.
     */
    private static class HtmlObj {
        public String html;
        public String title;
    }
}
