/*
 * Counts started activities through lifecycle callbacks and tells listeners when the count goes
 * from zero to one, that is, when the app comes to the foreground. The callbacks object does
 * nothing until it is registered on the application; listeners can be added at any time.
 */
package com.linecorp.advertise.family.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.linecorp.advertise.family.runtime.ThreadPools;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app becomes visible: when an activity starts while none was
 * started. The callbacks are registered on the application by DeliveryClient.initialize.
 */
public class VisibilityTracker {

    public interface VisibilityListener {
        void onVisible();
    }

    public final Application application;
    public final Application.ActivityLifecycleCallbacks activityCallbacks;
    /**
     * Copy-on-write, so a listener added during onVisible does not break the loop over the list.
     */
    private final List<VisibilityListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;

    public VisibilityTracker(Application application, ThreadPools threadPools) {
        this.application = application;
        this.activityCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment compares the old count: the first start fires onVisible, but
                // a second activity that starts before the first has stopped does not.
                if (startedActivities++ == 0) {
                    for (VisibilityListener listener : listeners) {
                        listener.onVisible();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard stops an unmatched stop, such as one for an activity started before
                // registration, from pushing the count below zero and hiding the next foreground
                // event.
                if (startedActivities > 0) {
                    startedActivities--;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    public final void addListener(VisibilityListener listener) {
        listeners.add(listener);
    }
}
