package com.linecorp.multimedia.ui.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.OrientationEventListener;

/**
 * 디바이스 시스템 세팅 중  자동 회전이 ON 되어 있다면 센서에 의해 화면 방향이 결정되고, 
 * 아니면 화면 방향은 고정된다.
 */
public class ScreenOrientationHelper {

    final Activity activity;
    final OrientationEventListener orientationListener;
    final OrientationSystemSettingObserver settingObserver;

    public ScreenOrientationHelper(Activity activity) {
        this.activity = activity;
        this.orientationListener = new ScreenOrientationListener(activity);
        this.settingObserver = new OrientationSystemSettingObserver();
    }

    /**
     * 시스템 세팅의 자동 방향 전환 ON/OFF 를 감지 
     */
    class OrientationSystemSettingObserver extends ContentObserver {

        public OrientationSystemSettingObserver() {
            // With no Handler, onChange is called on whichever thread delivers the notification.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            // 시스템 설정 중에 자동 회전이면 1, 고정회전이면 0
            int accelerometerRotation = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 1);

            // [0, 1] -> [true, false] 값 변환 
            boolean fixedRotation = !(accelerometerRotation != 0);

            // 고정 회전일때는 센서에 의한 화면 회전 방향 리스너를 끈다.
            if (fixedRotation) {
                orientationListener.disable();
            } else {
                orientationListener.enable();
            }
        }
    }

    /**
     * 폰의 센서에 따른 화면 회전 방향을 감지
     */
    class ScreenOrientationListener extends OrientationEventListener {
        /** 마지막 방향 전환 시도 시간 **/
        private long lastChangeTime;

        public ScreenOrientationListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int orientation) {

            int newOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

            // Angles are in degrees. Each orientation has its own band; values in the gaps between
            // bands stay UNSPECIFIED and leave the orientation unchanged.
            if (orientation > 65 && orientation < 115) {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (orientation > 245 && orientation < 295) {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if ((orientation != ORIENTATION_UNKNOWN && orientation < 25) || orientation > 336) {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (orientation > 155 && orientation < 205) {
                newOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }

            if (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED != newOrientation) {

                // Ignore changes that come too soon after the previous one.
                long newChangeTime = System.currentTimeMillis();
                // Allows at most one change per 1200 ms, so readings that swing near a band edge
                // do not flip the screen repeatedly.
                if (newChangeTime - lastChangeTime > 1000 + 200) {
                    activity.setRequestedOrientation(newOrientation);
                    // Updated only when a change is applied, so rejected readings do not extend
                    // the wait.
                    lastChangeTime = newChangeTime;
                }
            }

        }
    }
}
