/*
 * Keeps a pending URL that is opened in the in-app web view only at two later moments: when back
 * is pressed, or when the tab is reselected. The URL is dropped after a launch attempt that passed
 * the host check.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.WebViewActivity;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.Utils;

public abstract class BaseInTabContentBackStackFragment extends BaseInTabContentAndProgressFragment {

    private String pendingUrl;

    /**
     * final, and in the shown superclass chain super returns false, so back is not consumed here.
     * The pending URL is opened as a side effect and the host goes on with its own back handling.
     */
    @Override
    public final boolean handleBackPressed() {
        if (super.handleBackPressed()) {
            return true;
        }
        openPendingUrl();
        return false;
    }

    @Override
    public final void notifyTabReselected() {
        super.notifyTabReselected();
        openPendingUrl();
    }

    /**
     * The launch happens only if Utils.isWhiteListedHost accepts the URL. A failed launch is
     * printed only in debug builds. Once the check passes, the URL is cleared whether or not the
     * launch worked, so it is not retried.
     */
    private synchronized void openPendingUrl() {
        if (Utils.isWhiteListedHost(getActivity(), pendingUrl)) {
            try {
                startActivity(WebViewActivity.createIntent(getActivity(), null, pendingUrl));
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
            pendingUrl = null;
        }
    }
}
