/*
 * Shows the terms page in a web view fragment and lets the user accept it, returning RESULT_OK to
 * the caller. A "force_update" extra, read in onCreate, decides two things: whether accepting also
 * sends an agree request to the terms API, and whether the back key is ignored. In that mode,
 * accepting is the only way out. As the loading-status listener, the activity mirrors page
 * progress in the title progress bar and puts the finished page's title into the header text.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.quatenex.linemanga.android.api.TermsApi;
import jp.quatenex.linemanga.android.fragment.WebViewFragment;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;
import jp.quatenex.linemanga.android.ui.TitleProgressBar;
import jp.quatenex.linemanga.android.utils.LanUtils;

public class LoginAcceptActivity extends BaseFragmentActivity implements LineMangaWebView.WebViewLoadingStatusListener {

    @InjectView(R.id.title_progress)
    TitleProgressBar mTitleProgressBar;
    @InjectView(R.id.logint_title)
    TextView mTitleView;

    /**
     * Set from the intent in onCreate; it stays false when the intent carries no extra.
     */
    private boolean forceUpdate;

    /**
     * Same as createIntent(context, false), so back is allowed and no agree request is sent.
     */
    public static Intent createIntent(Context context) {
        return createIntent(context, false);
    }

    public static Intent createIntent(Context context, boolean forceUpdate) {
        Intent intent = new Intent(context, LoginAcceptActivity.class);
        intent.putExtra("force_update", forceUpdate);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(jp.linebd.lbdmanga.R.layout.login_accept_activity);
        ButterKnife.inject(this);

        // The terms URL comes from LanUtils; replace under the tag "ContentFragment" swaps out
        // whatever already sits in content_container.
        WebViewFragment webViewFragment = WebViewFragment.newInstanceWithUrl(LanUtils.getTermsUrl());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, webViewFragment, "ContentFragment")
                .commit();
        if (getIntent() != null) {
            forceUpdate = getIntent().getBooleanExtra("force_update", false);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Runs on every finish, including the one after accept, so the close animation plays
        // however the screen ends.
        overridePendingTransition(jp.linebd.lbdmanga.R.anim.close_enter, jp.linebd.lbdmanga.R.anim.close_exit);
    }

    @OnClick(R.id.accept)
    void accept() {
        // The request is only queued; the result and finish below do not wait for its response.
        if (forceUpdate) {
            LineManga.createApi(TermsApi.class).agree().enqueue(new ApiCallback<TermsApi.TermsAgreeResponse>() {

            });
        }
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        if (forceUpdate) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onProgress(int progress) {
        if (mTitleProgressBar != null) {
            // Both ends hide the bar, as do out-of-range values: for example, 45 shows the bar at
            // 45, while 0 or 100 hide it.
            if (progress <= 0 || progress >= 100) {
                mTitleProgressBar.setVisibility(View.GONE);
            } else {
                mTitleProgressBar.setProgress(progress);
                mTitleProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onPageFinished(WebView view) {
        if (mTitleView != null) {
            mTitleView.setText(view.getTitle());
        }
        if (mTitleProgressBar != null) {
            mTitleProgressBar.setVisibility(View.GONE);
        }
    }
}
