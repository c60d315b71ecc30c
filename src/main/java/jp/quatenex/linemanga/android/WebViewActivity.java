/*
 * Shows a web page or an HTML string inside a fragment, under a header bar with a title, a
 * progress bar and a close icon. The static create methods build the intent, and onCreate reads
 * its extras. onCreate finishes at once if neither a URL nor HTML is given; otherwise it sets up
 * the header and places a WebViewFragment in the content container. As the page loads, onProgress
 * and onPageFinished update the progress bar and replace the header title with the page's own
 * title.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.quatenex.linemanga.android.fragment.WebViewFragment;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;
import jp.quatenex.linemanga.android.ui.TitleProgressBar;

/**
 *
 * webviewにヘッダを付けただけのActivity
 *
 */
public class WebViewActivity extends BaseFragmentActivity implements LineMangaWebView.WebViewLoadingStatusListener {

    @InjectView(R.id.header_center_text_title)
    TextView mHeaderCenterTextTitleView;
    @InjectView(R.id.header_right_image)
    ImageView mHeaderRightImageView;
    @InjectView(R.id.title_progress)
    TitleProgressBar mHeaderProgress;
    @InjectView(R.id.header_layout)
    View mHeaderLayout;

    /**
     * Intent生成用処理
     * @param context contextオブジェクト
     * @param title ヘッダに表示する文字列
     * @param url ページURL
     * @return intent 共通化されたintent
     */
    public static Intent createIntent(Context context, String title, String url) {
        // The extra keys "Title", "Url", "Html" and "isHideHeader" must match the ones read in
        // onCreate.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Url", url);
        return intent;
    }

    /**
     * html用のintent生成処理
     * @param context contextオブジェクト
     * @param html htmlの文字列
     * @return intent 共通化されたintent
     */
    public static Intent createHtmlIntent(Context context, String html) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("Html", html);
        return intent;
    }

    /**
     * ヘッダを非表示にするintent
     * @param context contextオブジェクト
     * @param title タイトル文字列
     * @param url URL文字列
     * @return intent 生成されたintent
     */
    public static Intent createHiddenHeaderIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("Title", title);
        intent.putExtra("Url", url);
        intent.putExtra("isHideHeader", true);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(jp.linebd.lbdmanga.R.layout.webview_activity);

        // Injection must come after setContentView so the header views exist to be bound; the code
        // below uses them without null checks.
        ButterKnife.inject(this);

        Bundle args = getIntent().getExtras();
        if (args == null) {
            finish();
            return;
        }

        String url = args.getString("Url");
        String html = args.getString("Html");
        // An empty string counts as missing, so an intent from createHtmlIntent with an empty HTML
        // string closes the activity immediately.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(html)) {
            finish();
            return;
        }
        // A missing key gives false, so only createHiddenHeaderIntent hides the header; the header
        // views are still set up below even when hidden.
        boolean isHideHeader = args.getBoolean("isHideHeader");
        if (isHideHeader && mHeaderLayout != null) {
            mHeaderLayout.setVisibility(View.GONE);
        }

        mHeaderRightImageView.setImageResource(jp.linebd.lbdmanga.R.drawable.viewer_x_icon);
        mHeaderRightImageView.setVisibility(View.VISIBLE);
        mHeaderCenterTextTitleView.setVisibility(View.VISIBLE);
        // An HTML intent carries no "Title" extra, so the title starts with no text until
        // onPageFinished sets the page title.
        mHeaderCenterTextTitleView.setText(args.getString("Title"));
        mHeaderProgress.setVisibility(View.GONE);

        WebViewFragment fragment;
        // When both a URL and HTML are present, the URL is used.
        if (!TextUtils.isEmpty(url)) {
            fragment = WebViewFragment.newInstanceWithUrl(url);
        } else {
            fragment = WebViewFragment.newInstanceWithHtml(html);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.content_container, fragment, "ContentFragment").commit();
    }

    /**
     * webview読み込み時の処理
     * @param progress 進捗状況
     */
    @Override
    public final void onProgress(int progress) {
        if (mHeaderProgress != null) {
            // Only values strictly between 0 and 100 show the bar: 45 shows it at 45, while 0 and
            // 100 both hide it.
            if (0 < progress && progress < 100) {
                mHeaderProgress.setProgress(progress);
                mHeaderProgress.setVisibility(View.VISIBLE);
            } else {
                mHeaderProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * webview読み込み完了時の処理
     * @param view 読み込み完了したwebview
     */
    @Override
    public final void onPageFinished(WebView view) {
        if (mHeaderCenterTextTitleView != null) {
            // The header switches to the title the loaded page reports, replacing the one passed
            // in the intent.
            mHeaderCenterTextTitleView.setText(view.getTitle());
        }
        if (mHeaderProgress != null) {
            mHeaderProgress.setVisibility(View.GONE);
        }
    }

    /**
     * 閉じるボタンのタップ処理
     */
    @OnClick(R.id.header_right_image)
    void close() {
        finish();
    }
}
