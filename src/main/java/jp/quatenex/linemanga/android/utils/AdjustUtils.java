/*
 * Sets up the Adjust attribution SDK and keeps a small first-activity record in preferences.
 * initialize configures Adjust, saves any deep link Adjust reports, starts the SDK and registers
 * activity callbacks that pass resume and pause on to it. markActive writes a status flag and a
 * timestamp only when no status is stored yet, and resetActiveStatus clears both so the next
 * markActive records again. Errors during setup are caught and printed only in debug builds.
 */
package jp.quatenex.linemanga.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;

import jp.quatenex.linemanga.android.setting.AppConfig;

public class AdjustUtils {
    public static void initialize(final Application application) {
        try {
            AppConfig.getVersionCode();

            AdjustConfig config = new AdjustConfig(application, "YOUR_ADJUST_APP_TOKEN", "production");
           
            // Verbose SDK logging is turned on only in debug builds.
            if (AppConfig.debugEnabled) {
                config.setLogLevel(LogLevel.VERBOSE);
            }

            config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
                @Override
                public void onFinishedEventTrackingFailed(AdjustEventFailure failure) {
                }
            });
            config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
                @Override
                public void onFinishedEventTrackingSucceeded(AdjustEventSuccess success) {
                }
            });
            // Returning false tells Adjust not to open the deep link itself. The URI is only saved
            // in preferences for the app to act on later.
            config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
                @Override
                public boolean launchReceivedDeeplink(Uri uri) {
                    PrefUtils prefUtils = PrefUtils.getInstance(application);
                    prefUtils.setAdjustDeepLink(uri);
                    return false;
                }
            });
            // Adjust app secret (placeholder values)
            config.setAppSecret(2L, 0L, 0L, 0L, 0L);

            /* INIT ADJUST */
            Adjust.onCreate(config);
            // Adjust needs onResume and onPause at each activity transition to track sessions.
            // These callbacks supply them for every activity once initialization has run.
            AdjustLifecycleCallbacks lifecycleCallbacks = new AdjustLifecycleCallbacks();
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting both values to 0 makes the next recordActiveOnce see status 0 and write a new
     * record.
     */
    public static void resetActiveStatus(Context context) {
        if (context == null) {
            return;
        }
        PrefUtils prefUtils = PrefUtils.getInstance(context);
        prefUtils.setIntPref("d1_active_status", 0);
        prefUtils.setIntPref("d1_active_time_stamp", 0);
    }

    public static void markActive(Context context) {
        if (context == null) {
            return;
        }
        recordActiveOnce(context);
    }

    /**
     * Reads the stored status straight from the preferences object. If it is 0, which is also the
     * default when nothing is stored, it writes the marker value and the current time in whole
     * seconds. Once set, later calls change nothing until a reset. It always returns false, so the
     * result carries no information.
     */
    private static boolean recordActiveOnce(Context context) {
        if (context == null) {
            return false;
        }
        try {
            PrefUtils prefUtils = PrefUtils.getInstance(context);
            // Dividing the milliseconds by 1000 before the int cast keeps current epoch seconds
            // inside int range.
            int now = (int) (DateUtil.getCurrentTimeMillis() / 1000);
            int adjustActiveStatus = prefUtils.preferences.getInt("d1_active_status", 0);
            if (adjustActiveStatus == 0) {
                prefUtils.setIntPref("d1_active_status", 10001);
                prefUtils.setIntPref("d1_active_time_stamp", now);
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return false;
    }

    static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            try {
                Adjust.onResume();
            } catch (OutOfMemoryError e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            try {
                Adjust.onPause();
            } catch (OutOfMemoryError e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
