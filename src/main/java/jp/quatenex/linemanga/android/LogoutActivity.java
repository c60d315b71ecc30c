/*
 * Signs the user out as soon as the activity is created, without showing any UI. It deletes both
 * stored token keys, unregisters push if registered, and stops the download service if running. It
 * resets the region, language, bookshelf tab, read-notice and notification preferences and stops
 * tracking. It then restarts LineMangaMainActivity with CLEAR_TOP and a "global_logout_flag" extra
 * and finishes itself.
 */
package jp.quatenex.linemanga.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashSet;

import jp.quatenex.linemanga.android.fcm.FCMRegisterUtil;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class LogoutActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = PrefUtils.getPreferences(PrefUtils.getInstance(this).context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("X-LINE-MANGA-TOKEN-ENCRYPTED");
        editor.remove("X-LINE-MANGA-TOKEN");
        // commit writes synchronously, so the tokens are gone before any of the later steps run.
        editor.commit();

        if(FCMRegisterUtil.isRegistered(getApplicationContext())) {
            FCMRegisterUtil.unregister(getApplicationContext());
        }
        if (ServiceUtil.isServiceRunning(LogoutActivity.this)) {
            Intent intent = new Intent(LogoutActivity.this, DownloadService.class);
            stopService(intent);
        }
        PrefUtils.getInstance(LogoutActivity.this).setLineMangaRegion(null);
        PrefUtils.getInstance(LogoutActivity.this).setLineMangaRegionLanguage(null);
        LanUtils.setNoticeLanguage();
        PrefUtils.getInstance(LogoutActivity.this).setLastSelectedBookShelfTabId(null);
        SharedPreferences pref = PrefUtils.getInstance(LogoutActivity.this).preferences;
        SharedPreferences.Editor edt = pref.edit();
        // Replaces the stored read-notice id set with an empty one; apply saves in the background,
        // unlike the commit above.
        edt.putStringSet("readNoticeIdSet", new HashSet<String>());
        edt.apply();
        // Adjust用DeepLinkのpreferenceを削除
        PrefUtils.getInstance(this).clearAdjustDeepLink();

        LineManga.getInstance().stopTracking();

        // Tab index 1 becomes the last viewed tab, and both notification lists are set to empty
        // strings.
        PrefUtils.getInstance(LogoutActivity.this).setLastViewTabIndex(1);
        PrefUtils.getInstance(LogoutActivity.this).setNotificationIgnoreList("");
        PrefUtils.getInstance(LogoutActivity.this).setNotificationReadList("");

        Intent lineMangaMainActivityIntent = new Intent(LogoutActivity.this, LineMangaMainActivity.class);
        // CLEAR_TOP removes activities above an existing main activity, so the user returns to it
        // carrying the logout flag.
        lineMangaMainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        lineMangaMainActivityIntent.putExtra("global_logout_flag", true);
        startActivity(lineMangaMainActivityIntent);

        finish();
    }
}
