/*
 * Holds one process-wide SDK state. init stores the app context once and hooks a lifecycle
 * dispatcher into the application. A static map keeps one native ad slot per app id. Observers
 * tied to an activity receive that activity's lifecycle calls. The dispatcher also tracks the
 * resumed activity as the current one. The static methods are synchronized on the class, which
 * guards the slot map and the first-time setup.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's state: the app, the activity in front, the slot (mediator) of each app id, and the
 * ads that follow their activity's lifecycle.
 */
public class AdfurikunSdk {
    /**
     * Created when the class loads; getInstance and the static methods all work on this one
     * object.
     */
    private static final AdfurikunSdk instance = new AdfurikunSdk();
    /**
     * Read and written only in synchronized static methods, so every access holds the class lock.
     */
    private static final Map<String, AdfurikunMovieNativeAdBase> nativeAdBases = new HashMap<>();

    /**
     * Copy-on-write, so an observer can be added or removed while the dispatcher is looping over
     * the list without a ConcurrentModificationException. Each loop sees the list as it was when
     * the loop began.
     */
    private final List<AdfurikunLifeCycleObserver> observers = new CopyOnWriteArrayList<>();
    private Context appContext;
    private Activity currentActivity;
    ApplicationInfo appInfo;

    public static AdfurikunSdk getInstance() {
        return instance;
    }

    /**
     * Every call sets the current activity. Only the first call, while appContext is still null,
     * stores the application context and info and registers the dispatcher, so the dispatcher is
     * registered once.
     */
    static synchronized void init(Activity activity) {
        instance.currentActivity = activity;
        if (instance.appContext == null) {
            instance.appContext = activity.getApplicationContext();
            instance.appInfo = activity.getApplicationInfo();
            activity.getApplication().registerActivityLifecycleCallbacks(instance.new LifecycleDispatcher());
        }
    }

    /** Makes the slot of the app id, once. */
    static synchronized void addAppId(String appId, AdfurikunMovieType.AdType adType) {
        // A repeated app id keeps its existing slot instead of making a new one.
        if (!nativeAdBases.containsKey(appId)) {
            nativeAdBases.put(appId, new AdfurikunMovieNativeAdBase(appId));
        }
    }

    static synchronized AdfurikunMovieNativeAdBase getNativeAdBase(String appId) {
        return nativeAdBases.get(appId);
    }

    static synchronized void removeAppId(String appId) {
        // The slot leaves the map before it is destroyed, so a later getNativeAdBase returns null
        // for this id. An unknown id is ignored.
        AdfurikunMovieNativeAdBase base = nativeAdBases.remove(appId);
        if (base != null) {
            base.destroy();
        }
    }

    Context getAppContext() {
        return appContext;
    }

    Activity getCurrentActivity() {
        return currentActivity;
    }

    void addObserver(AdfurikunLifeCycleObserver observer) {
        observers.add(observer);
    }

    void removeObserver(AdfurikunLifeCycleObserver observer) {
        observers.remove(observer);
    }

    /** Passes each activity's lifecycle on to the ads made for it. */
    class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Observers are matched by the identity of the activity they were made for, so events
            // from other activities pass them by.
            for (AdfurikunLifeCycleObserver observer : observers) {
                if (observer.activity == activity) {
                    observer.onStart();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The resumed activity becomes current before any observer hears of it, so
            // getCurrentActivity already returns it inside onResume.
            currentActivity = activity;
            for (AdfurikunLifeCycleObserver observer : observers) {
                if (observer.activity == activity) {
                    observer.onResume();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (AdfurikunLifeCycleObserver observer : observers) {
                if (observer.activity == activity) {
                    observer.onPause();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            for (AdfurikunLifeCycleObserver observer : observers) {
                if (observer.activity == activity) {
                    observer.onStop();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The list itself is left unchanged here; an observer leaves it only through
            // removeObserver.
            for (AdfurikunLifeCycleObserver observer : observers) {
                if (observer.activity == activity) {
                    observer.onDestroy();
                }
            }
        }
    }
}
