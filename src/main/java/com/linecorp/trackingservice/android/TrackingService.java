/*
 * Holds one process-wide tracking instance that turns app lifecycle callbacks and public calls
 * into events. initialize validates the service id, registers an activity-lifecycle monitor, fills
 * the shared TrackingServiceContext singleton, sets the phase, and builds the delivery and
 * dispatcher pair plus the error Logger. onAppResume starts delivery scheduling and the dispatcher
 * thread, then enqueues a start event (only while startTime is unset) and a resume event.
 * onAppPause enqueues a pause event and stops both. setMID, clearMID and setUserID change the
 * shared identifier info and enqueue a change-user event only when the value actually changes.
 * Apart from initialize and the non-release argument checks, failures are logged and swallowed
 * rather than thrown.
 */
package com.linecorp.trackingservice.android;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.linecorp.trackingservice.android.event.ChangeUserEvent;
import com.linecorp.trackingservice.android.event.Event;
import com.linecorp.trackingservice.android.event.LogEvent;
import com.linecorp.trackingservice.android.event.PauseEvent;
import com.linecorp.trackingservice.android.event.ResumeEvent;
import com.linecorp.trackingservice.android.event.StartEvent;
import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.DeviceInfo;
import com.linecorp.trackingservice.android.network.HttpURLConnectionClient;
import com.linecorp.trackingservice.android.network.TrackingServiceNetworkClient;
import com.linecorp.trackingservice.android.util.DeviceUtils;
import com.linecorp.trackingservice.android.util.Log;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * TrackingService project android<br>
 * File: TrackingService.java
 */
public class TrackingService {
    private static final String TAG = "TrackingService";

    /**
     * Set only by initialize; null means not initialized, which checkInitialized turns into
     * TrackingServiceNotInitializedException, and a failed initialize resets it to null.
     */
    private static TrackingService instance;
    private final Context context;
    private final EventDelivery eventDelivery;
    private final EventDispatcher eventDispatcher;
    private final TrackingServiceNetworkClient networkClient;

    private TrackingService() {
        this.context = null;
        this.eventDelivery = null;
        this.eventDispatcher = null;
        this.networkClient = null;
    }

    /**
     * Delivery is built first because the dispatcher is constructed around it; both read the
     * server URL from TrackingServiceConfig, so the phase must already be set when this runs, as
     * initialize does just before.
     */
    private TrackingService(Context context,
                            TrackingServiceNetworkClient networkClient) {
        this.context = context;
        this.networkClient = networkClient;
        this.eventDelivery = new EventDelivery(this.context,
                TrackingServiceConfig.getServerUrl(),
                TrackingServiceConfig.getEventPath(),
                this.networkClient);
        Log.info(TAG, "event delivery is started.");
        this.eventDispatcher = new EventDispatcher(this.context, this.eventDelivery);
        Log.info(TAG, "event dispatcher is started.");
    }

    /**
     * Initializes the tracking service.
     *
     * @param context   context
     * @param serviceId service id, 1 to 30 characters
     * @param phase     phase that selects the server
     */
    public synchronized static void initialize(Context context, String serviceId, TrackingServicePhase phase)
            throws NullPointerException, IllegalArgumentException, IllegalStateException {
        // A second call returns silently even with a different serviceId or phase; the
        // synchronized modifier keeps two threads from both passing this check.
        if (instance != null) {
            Log.debug(TAG, "tracking service is already initialized");
            return;
        }

        // A null serviceId or context throws NullPointerException here or at
        // getApplicationContext, as the throws clause declares.
        if (serviceId.isEmpty()) {
            throw new IllegalArgumentException("serviceId is empty");
        }

        if (serviceId.length() > TrackingServiceContext.SERVICE_ID_MAX_LENGTH) {
            throw new IllegalArgumentException("serviceId exceeds max length: " + TrackingServiceContext.SERVICE_ID_MAX_LENGTH);
        }

        // The application context replaces the one passed in; the cast below throws
        // ClassCastException if it is not an Application, before any monitor is registered.
        context = context.getApplicationContext();
        if (context == null) {
            throw new IllegalArgumentException("context is invalid.");
        }

        Application application = (Application) context;
        // Registered before the try; it is unregistered again if the steps below fail.
        TrackingServiceAppMonitor appMonitor = new TrackingServiceAppMonitor();
        application.registerActivityLifecycleCallbacks(appMonitor);

        try {
            String deviceId = DeviceUtils.getDeviceId(context);
            TrackingServiceContext trackingServiceContext = TrackingServiceContext.getInstance();
            String clientId = DeviceUtils.getClientId(context, deviceId);
            DeviceInfo deviceInfo = new DeviceInfo(context);
            // If an earlier, failed initialize already filled the context, its old ids are kept
            // and this call's serviceId is ignored.
            if (trackingServiceContext.isInitialized()) {
                Log.debug(TrackingServiceContext.TAG, "tracking service context is already initialized");
            } else {
                trackingServiceContext.clientId = clientId;
                trackingServiceContext.deviceId = deviceId;
                trackingServiceContext.serviceId = serviceId;
                trackingServiceContext.deviceInfo = deviceInfo;
            }
            // Any null among the four required fields, for example a null deviceId from
            // DeviceUtils, ends here and is rewrapped by the catch below.
            if (!trackingServiceContext.isInitialized()) {
                throw new IllegalStateException("TrackingServiceContext");
            }

            TrackingServiceConfig.setPhase(phase);
            // Debug logging is on only for LOCAL, ALPHA and BETA.
            Log.setDebugMode(phase != TrackingServicePhase.RC && phase != TrackingServicePhase.RELEASE);

            // One HTTP client instance is shared by event delivery and the error Logger.
            HttpURLConnectionClient networkClient = new HttpURLConnectionClient();
            instance = new TrackingService(context, networkClient);

            Logger.initialize(context, trackingServiceContext, TrackingServiceConfig.getServerUrl(),
                    TrackingServiceConfig.getErrorPath(), networkClient);

        } catch (Exception e) {
            // Undoes the monitor registration and clears instance so a later initialize can retry;
            // every failure, including the IllegalStateException above, leaves as an
            // IllegalStateException wrapping the cause.
            Log.error(TAG, "TrackingService.init() is failed : " + e.getMessage());
            application.unregisterActivityLifecycleCallbacks(appMonitor);
            instance = null;
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs on every resume and assumes instance is set, which onAppResume checks first; each half
     * tests its own executor, so repeated resumes without a pause create no extra threads.
     */
    private synchronized static void startTracking() {
        Log.info(TAG, "start tracking service");
        try {
            Logger.start();

            // register the connectivity broadcast and schedule the first delivery
            EventDelivery eventDelivery = instance.eventDelivery;
            // The labeled block lets an existing executor skip past scheduling without leaving the
            // outer try.
            startDelivery:
            {
                try {
                    // The receiver is guarded separately from the executor, so an already
                    // registered receiver is kept while the executor can still be recreated.
                    if (eventDelivery.connectivityReceiver != null) {
                        Log.debug(EventDelivery.TAG, "broadcast is already registered");
                    } else {
                        Log.debug(EventDelivery.TAG, "registerBroadcast");
                        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                        ConnectivityListener listener = new ConnectivityListener(eventDelivery);
                        try {
                            eventDelivery.connectivityReceiver = new ConnectivityReceiver(listener);
                            eventDelivery.context.registerReceiver(eventDelivery.connectivityReceiver, filter);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    if (eventDelivery.executor != null) {
                        Log.debug(EventDelivery.TAG, "delivery executor is not terminated");
                        break startDelivery;
                    }
                    eventDelivery.executor = Executors.newSingleThreadScheduledExecutor();
                    // The first DeliveryTask is scheduled 1000 ms out on the new single-thread
                    // scheduler.
                    eventDelivery.scheduleTask(eventDelivery.new DeliveryTask(), 1000L);
                } catch (Exception e) {
                    // ignore
                }
                Log.debug(EventDelivery.TAG, "event delivery started!");
            }

            // start the dispatcher thread
            EventDispatcher eventDispatcher = instance.eventDispatcher;
            startDispatcher:
            {
                try {
                    // A non-null executor is taken to mean the dispatcher is already running, so
                    // no second DispatcherTask is submitted.
                    if (eventDispatcher.executor != null) {
                        Log.debug(EventDispatcher.TAG, "dispatcher executor is not terminated");
                        break startDispatcher;
                    }
                    eventDispatcher.executor = Executors.newSingleThreadExecutor();
                    eventDispatcher.executor.execute(eventDispatcher.new DispatcherTask());
                } catch (Exception e) {
                    // ignore
                }
                Log.debug(EventDispatcher.TAG, "event dispatcher started!");
            }
        } catch (Exception e) {
            // Reached only for failures outside the inner catches, such as Logger.start throwing;
            // all three parts are then stopped, yet the started message below is still logged.
            Log.warn(TAG, "failed to start trackingService.", e);
            instance.eventDispatcher.stop();
            instance.eventDelivery.stop();
            Logger.stop();
        }
        Log.info(TAG, "tracking service is started.");
    }

    private synchronized static void stopTracking() {
        Log.info(TAG, "stop tracking service");
        try {
            // Order is dispatcher, delivery, Logger; a throw from one skips those after it and is
            // only logged.
            instance.eventDispatcher.stop();
            instance.eventDelivery.stop();
            Logger.stop();
        } catch (Exception e) {
            Log.warn(TAG, "failed to stop trackingService. ", e);
        }
        Log.info(TAG, "tracking service is stopped.");
    }

    /**
     * An empty or null mid throws only in non-release phases and is otherwise logged and ignored.
     * Before initialize the id is still stored, but notifyUserChanged only logs the missing
     * instance, so no event is sent.
     */
    public static void setMID(String mid) {
        if (TextUtils.isEmpty(mid)) {
            if (TrackingServiceConfig.isNonRelease()) {
                throw new IllegalArgumentException("mid");
            } else {
                Log.debug(TAG, "mid is invalid.");
            }
            return;
        }

        try {
            final TrackingServiceContext trackingServiceContext = TrackingServiceContext.getInstance();
            // Comparing with the stored value makes a repeated call with the same mid a no-op,
            // giving at most one change-user event per actual change.
            if (!mid.equals(trackingServiceContext.identifierInfo.trackingMemberId)) {
                Log.debug(TAG, "setMID : " + mid);
                trackingServiceContext.identifierInfo.trackingMemberId = mid;
                notifyUserChanged();
            }
        } catch (Exception e) {
            Log.error(TAG, "failed to setMID : " + e.getMessage());
        }
    }

    public static void clearMID() {
        try {
            final TrackingServiceContext trackingServiceContext = TrackingServiceContext.getInstance();
            // Acts only when a member id is set, so clearing twice sends one event.
            if (trackingServiceContext.identifierInfo.trackingMemberId != null) {
                Log.debug(TAG, "clearMID");
                trackingServiceContext.identifierInfo.trackingMemberId = null;
                notifyUserChanged();
            }
        } catch (Exception e) {
            Log.error(TAG, "failed to clearMID : " + e.getMessage());
        }
    }

    /**
     * Same rules as setMID, applied to trackingUserId.
     */
    public static void setUserID(String userID) {
        if (TextUtils.isEmpty(userID)) {
            if (TrackingServiceConfig.isNonRelease()) {
                throw new IllegalArgumentException("userID");
            } else {
                Log.debug(TAG, "userID is invalid");
            }
            return;
        }

        try {
            final TrackingServiceContext trackingServiceContext = TrackingServiceContext.getInstance();
            if (!userID.equals(trackingServiceContext.identifierInfo.trackingUserId)) {
                Log.debug(TAG, "setUserID : " + userID);
                trackingServiceContext.identifierInfo.trackingUserId = userID;
                notifyUserChanged();
            }
        } catch (Exception e) {
            Log.error(TAG, "failed to setUserID : " + e.getMessage());
        }
    }

    private static void notifyUserChanged() {
        try {
            // Callers update the identifier field first; before initialize this check throws and
            // only a log line results.
            checkInitialized();
            TrackingServiceContext trackingServiceContext = TrackingServiceContext.getInstance();
            instance.dispatchEvent(new ChangeUserEvent(trackingServiceContext));
        } catch (Exception e) {
            Log.error(TAG, "failed to onUserChanged : " + e.getMessage());
        }
    }

    static void onAppResume() {
        try {
            checkInitialized();

            startTracking();

            TrackingServiceContext trackingServiceContext = TrackingServiceContext.getInstance();
            // startTime takes the StartEvent's timestamp, so later resumes skip this block while
            // it stays above zero.
            if (trackingServiceContext.startTime <= 0) {
                try {
                    StartEvent startEvent = new StartEvent(trackingServiceContext);
                    trackingServiceContext.startTime = startEvent.timestamp;
                    Log.debug(TAG, "onAppStart");
                    instance.dispatchEvent(startEvent);
                } catch (Exception e) {
                    Log.error(TAG, "failed to onAppStart : " + e.getMessage());
                }
            }

            Log.debug(TAG, "onAppResume");
            // Each resume gets a fresh sessionId and sessionTime before the ResumeEvent is created
            // from the context.
            trackingServiceContext.sessionId = DeviceUtils.createSessionId();
            trackingServiceContext.sessionTime = System.currentTimeMillis();

            instance.dispatchEvent(new ResumeEvent(trackingServiceContext));
        } catch (Exception e) {
            Log.error(TAG, "failed to onAppResume : " + e.getMessage());
        }
    }

    static void onAppPause() {
        try {
            checkInitialized();

            Log.debug(TAG, "onAppPause");
            final TrackingServiceContext trackingServiceContext = TrackingServiceContext.getInstance();
            // The PauseEvent is enqueued before stopTracking; whether it is sent before shutdown
            // depends on EventDispatcher.stop.
            instance.dispatchEvent(new PauseEvent(trackingServiceContext));

            stopTracking();

        } catch (Exception e) {
            Log.error(TAG, "failed to onAppPause : " + e.getMessage());
        }
    }

    public static void logEvent(String eventName, Map<String, String> params) {

        // Names must be 1 to 80 characters: an 81-character name throws in non-release phases and
        // is dropped with a debug log in RELEASE.
        if (TextUtils.isEmpty(eventName) || eventName.length() > 80) {
            if (TrackingServiceConfig.isNonRelease()) {
                throw new IllegalArgumentException("eventName");
            } else {
                Log.debug(TAG, String.format(Locale.ENGLISH, "logEvent: eventName must be [0-%d] characters", 80));
            }
            return;
        }

        try {
            checkInitialized();
            Log.debug(TAG, "logEvent " + eventName);
            TrackingServiceContext trackingServiceContext = TrackingServiceContext.getInstance();
            instance.dispatchEvent(new LogEvent(trackingServiceContext, eventName, params));
        } catch (Exception e) {
            Log.error(TAG, "failed to logEvent : " + e.getMessage());
        }
    }

    private static void checkInitialized() {
        if (instance == null) {
            throw new TrackingServiceNotInitializedException();
        }
    }

    private void dispatchEvent(Event event) {
        try {
            // Enqueue failures are logged and never reach the caller.
            eventDispatcher.enqueue(event);
        } catch (Exception e) {
            Log.warn(TAG, "failed to offer event to dispatcher.", e);
        }
    }

    public static class TrackingServiceNotInitializedException extends RuntimeException {
        @Override
        public String getMessage() {
            return "TrackingService.init() must be called.";
        }
    }
}
