/*
 * Decides which URLs the invitation page's WebView loads by itself. URLs that are empty or do not
 * start with "app" go to the WebView (false), except "data:text/plain,", which is consumed. Every
 * URL starting with "app" is consumed. When its host is "copy" and it carries a non-empty "text"
 * query parameter, that text is put on the system clipboard and a "copied" toast is shown. Other
 * hosts are consumed and nothing else happens.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.text.TextUtils;
import android.widget.Toast;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.ui.LineMangaWebView.ShouldOverrideUrlLoadingListener;

final class InvitationCodeFragment$1 implements ShouldOverrideUrlLoadingListener {
    InvitationCodeFragment$1(InvitationCodeFragment fragment) {
        this.fragment = fragment;
    }

    final InvitationCodeFragment fragment;

    @Override
    public final boolean shouldOverride(final WebView view, final String url) {
        // An empty URL also falls into this branch. Because it does not equal the data string, it
        // returns false.
        if (TextUtils.isEmpty(url) || !url.startsWith("app")) {
            if (!"data:text/plain,".equals(url)) {
                return false;
            }
            return true;
       }
        // App scheme: "copy" puts the "text" query parameter on the clipboard
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if ("copy".equals(host)) {
            String text = uri.getQueryParameter("text");
            if (!TextUtils.isEmpty(text)) {
                // ClipData and the android.content ClipboardManager exist only from Honeycomb on;
                // older devices use the android.text ClipboardManager with plain setText.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboardManager = (ClipboardManager) fragment.getActivity().getSystemService(Application.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("text_data", text);
                    clipboardManager.setPrimaryClip(clipData);
                } else {
                    android.text.ClipboardManager olderApiClipboardManager = (android.text.ClipboardManager) fragment.getActivity().getSystemService(Application.CLIPBOARD_SERVICE);
                    olderApiClipboardManager.setText(text);
                }
                Toast.makeText(fragment.getActivity(), R.string.copied, Toast.LENGTH_SHORT).show();
            }
        }
        // Returning true for every app-prefixed URL keeps the WebView from trying to open a scheme
        // it cannot handle.
        return true;
    }
}
