/*
 * Asks the user to confirm before a URL is opened in an external browser. onCreate reads the "url"
 * and "ignoreWhiteListCheck" extras. It finishes at once when the URL is empty, or when the check
 * is not skipped and the URL fails the manga URL pattern from AppConfig. Otherwise it shows a
 * CommonDialog: OK opens the browser and dismisses, cancel only dismisses, and any dismissal
 * finishes the activity. The AlertDialogFragment callbacks act on the same tag and also finish.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.Utils;

public class OpenExternalUrlConfirmDialogActivity extends BaseFragmentActivity implements AlertDialogFragment.AlertDialogInterface {

    private String url;
    private CommonDialog confirmDialog;

    /**
     * With ignoreWhiteListCheck true, any non-empty URL is offered; with false, the URL must match
     * the pattern.
     */
    public static Intent createIntent(Context context, String url, boolean ignoreWhiteListCheck) {
        Intent intent = new Intent(context, OpenExternalUrlConfirmDialogActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("ignoreWhiteListCheck", ignoreWhiteListCheck);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.open_external_url_confirm_dialog_activity);

        final Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // For a null or empty URL, an error is shown and the activity closes before any pattern
        // check.
        if (TextUtils.isEmpty(url)) {
            Utils.showDefaultError(this);
            finish();
            return;
        }

        // ホワイトリストチェック
        boolean ignoreWhiteListCheck = intent.getBooleanExtra("ignoreWhiteListCheck", false);
        boolean enableOpenExternalBrowser = ignoreWhiteListCheck;
        if (!ignoreWhiteListCheck) {
            String url = this.url;
            // String.matches needs the whole URL to match the regex; a URL that merely contains a
            // matching part still fails.
            enableOpenExternalBrowser = !(TextUtils.isEmpty(url) || !url.matches(AppConfig.getMangaUrlPattern()));
        }
        // A rejected URL closes the screen silently, with no error message.
        if (!enableOpenExternalBrowser) {
            finish();
            return;
        }

        confirmDialog = new CommonDialog.DialogBuilder(this)
                .setMessageText(getString(jp.linebd.lbdmanga.R.string.open_external_browser_confirm))
                .setOkText(getString(android.R.string.ok))
                .setCancelText(getString(android.R.string.cancel))
                .setOkListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The browser opens first; dismissing afterwards triggers the dismiss
                        // listener, which finishes this activity.
                        Utils.openExternalBrowser(OpenExternalUrlConfirmDialogActivity.this, url);
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                    }
                })
                .setCancelListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                    }
                })
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    // This is the one place where the CommonDialog ends the activity, whether
                    // after OK, cancel or any other dismissal.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        OpenExternalUrlConfirmDialogActivity.this.finish();
                    }
                })
                .showWithTag(getSupportFragmentManager(), "dialogTagOpenExternalUrl");
    }

    @Override
    public final void onDialogButtonClick(AlertDialogFragment fragment, int whichButton) {
        // Only the positive button of the dialog tagged dialogTagOpenExternalUrl opens the
        // browser; every click, whatever the tag, ends in finish.
        if ("dialogTagOpenExternalUrl".equals(fragment.getTag())) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    Utils.openExternalBrowser(OpenExternalUrlConfirmDialogActivity.this, url);
                    break;
                default:
                    break;
            }
        }

        finish();
    }

    @Override
    public final void onDialogCancelled(AlertDialogFragment fragment) {
        finish();
    }

}
