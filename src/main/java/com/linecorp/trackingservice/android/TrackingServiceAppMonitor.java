/*
 * Forwards only two activity lifecycle events to static TrackingService hooks: a resume calls
 * onAppResume and a pause calls onAppPause. The other five callbacks do nothing. It takes effect
 * once registered with the Application.
 */
package com.linecorp.trackingservice.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the app's activities: a resumed activity resumes tracking, a paused one pauses it.
 */
class TrackingServiceAppMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * When the app moves from one activity to another, Android pauses the old one before resuming
     * the new one, so onAppPause is called and then onAppResume.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        TrackingService.onAppResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        TrackingService.onAppPause();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
