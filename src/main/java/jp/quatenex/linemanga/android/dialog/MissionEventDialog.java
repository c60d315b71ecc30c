/*
 * Shows a web page from a URL argument in a near full-screen dialog and routes the page's link
 * clicks and close requests back into the app. newInstance stores the URL and a start flag.
 * onCreateView builds the web view, installs the close and link listeners and loads the URL, while
 * onCreateDialog sizes the window and locks the main activity's tabs. A close from script or a
 * user cancel both end in onCancel. There, a starting mission opens an in-app scheme URL, and
 * otherwise the main activity is asked to show mission events.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.ui.LineMangaWebView;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.MissionEventUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.WindowUtils;

public class MissionEventDialog extends BaseDialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {
    /**
     * Kept so the script close listener can pass it to onCancel; it is null until onCreateDialog
     * runs.
     */
    private Dialog dialog;
    private LineMangaWebView webView;
    /**
     * Copied from "KEY_IS_START" in onCreateView, so onCancel sees false if it runs before the
     * view exists.
     */
    private boolean isStartMission;

    public static MissionEventDialog newInstance(String url) {
        return newInstance(url, false);
    }

    public static MissionEventDialog newInstance(String url, boolean isStartMission) {
        MissionEventDialog dialog = new MissionEventDialog();
        Bundle args = new Bundle();
        args.putString("KEY_URL", url);
        args.putBoolean("KEY_IS_START", isStartMission);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.webview_dialog, container, false);
        webView = (LineMangaWebView) layout.findViewById(jp.quatenex.linemanga.android.R.id.webview);
        String url = null;
        if (getArguments() != null && getArguments().containsKey("KEY_URL")) {
            url = getArguments().getString("KEY_URL");
            isStartMission = getArguments().getBoolean("KEY_IS_START", false);
        }
        // Color 0 is transparent ARGB, so the dialog theme shows behind the page, and the page is
        // drawn on a software layer.
        webView.mWebView.setBackgroundColor(0);
        webView.mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setJsCloseWindowListener(new LineMangaWebView.JsCloseWindowListener() {
            @Override
            public void onJsCloseWindow() {
                // Dismissing does not trigger onCancel by itself, so onCancel is called by hand to
                // run the same follow-up as a user cancel.
                dismissAllowingStateLoss();
                onCancel(dialog);
            }
        });
        webView.setShouldOverrideUrlLoadingListener(new LineMangaWebView.ShouldOverrideUrlLoadingListener() {
            @Override
            public boolean shouldOverride(WebView view, String url) {
                // Links the analytics helper does not consume are opened through Utils.openUrl.
                // Only links starting with the app's own scheme also close the dialog, and a link
                // with any other prefix opens while the dialog stays. Returning true always stops
                // the web view from loading the link itself.
                if (!MissionEventUtils.handleAnalyticsUri(view.getContext(), url)) {
                    Utils.openUrl(getContext(), url);
                    if (!TextUtils.isEmpty(url)
                            && url.startsWith(view.getContext().getString(R.string.scheme))) {
                        dismissAllowingStateLoss();
                    }
                }
                return true;
            }
        });
        // With no URL argument, the web view is hidden rather than loaded, leaving the dialog
        // empty.
        if (TextUtils.isEmpty(url)) {
            webView.setVisibility(View.GONE);
        } else {
            webView.loadUrl(url);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is tracked on every resume, not only the first time the dialog is shown.
        LineAnalyticsUtil.trackScreen("mission_card");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(R.layout.webview_dialog, null, false);
        dialog = new Dialog(getActivity(), R.style.share_dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // Outside touches are ignored, but back still cancels because the key listener returns
        // false.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnKeyListener(this);
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).lockTabsTemporarily();
        }
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            p.width = Utils.getScreenWidth(getActivity());
            // The height leaves two status-bar heights free. For example, a 1920 px screen with a
            // 72 px status bar gives 1920 - 144 = 1776 px.
            p.height = Utils.getScreenHeight(getActivity()) - (WindowUtils.getStatusBarHeight(getActivity()) * 2);
            dialog.getWindow().setAttributes(p);
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs both for a user cancel and for the manual call from the script close listener.
        super.onCancel(dialog);
        if (isStartMission) {
            if (getActivity() != null) {
                // Builds an in-app URL from the scheme resource, so a starting mission leads on to
                // another screen instead of reopening mission events.
                Utils.openUrl(getActivity(), getActivity().getString(R.string.scheme) + "://mat/");
            }
        } else if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).showMissionEvents(false);
        }
    }

    @Override
    public void onClick(View v) {
    }


    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Always returns false, so every key, back included, gets the dialog's default handling.
        return false;
    }

}
