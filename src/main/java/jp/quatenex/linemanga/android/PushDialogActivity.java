/*
 * Handles a tapped push notification without showing any layout of its own. For each intent, it
 * opens the "target_url" extra when present, logs the push through NPushLogUtil and then finishes.
 * Both onCreate and onNewIntent lead to the same handler.
 */
package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.os.Bundle;

import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.NPushLogUtil;
import jp.quatenex.linemanga.android.utils.Utils;

public class PushDialogActivity extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.trace();
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    private void handleIntent() {
        final Intent i = getIntent();
        if (i != null) {
            final String targetUrl = getIntent().getStringExtra("target_url");
            DebugLog.d("message = " + getIntent().getStringExtra("message") + " targetUrl = " + targetUrl);
            // With no target URL nothing is opened, but the push is still logged and the activity
            // closes.
            if (targetUrl != null) {
                try {
                    Utils.openUrl(PushDialogActivity.this, targetUrl);
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                    // If opening the URL throws, the main screen is opened instead, so the tap
                    // still lands somewhere.
                    startActivity(new Intent(this, LineMangaMainActivity.class));
                }
            }
            NPushLogUtil.logPushList(i);
        }
        // Always finishes, even for a null intent.
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        DebugLog.trace();
        super.onNewIntent(intent);
        if (intent != null) {
            handleIntent();
        } else {
            // A null new intent only closes the activity, without logging.
            finish();
        }
    }
}
