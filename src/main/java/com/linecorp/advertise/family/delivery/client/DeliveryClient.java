/*
 * Process-wide entry point for the delivery SDK. getInstance returns a singleton created lazily by
 * a holder class. The first initialize call builds DeliveryComponents, registers activity
 * lifecycle callbacks, adds the updater to its event bus and creates ClientHolder. Later calls
 * only overwrite the four config values. getClient hands out one cached ClientRequest per
 * inventory key.
 */
package com.linecorp.advertise.family.delivery.client;

import android.app.Application;

import com.linecorp.advertise.family.util.VisibilityTracker;
import com.linecorp.advertise.family.manager.DeliveryStartTask;

import java.util.concurrent.ConcurrentHashMap;

public class DeliveryClient {

    private static String appKey = "YOUR_APP_KEY";
    private static String appSecret = "YOUR_APP_SECRET";

    public DeliveryComponents component;

    /**
     * Maps each inventory key to its ClientRequest, so repeated getClient calls with one key share
     * a single request.
     */
    private final ConcurrentHashMap<String, ClientRequest> clientCache;

    public DeliveryClient() {
        this.clientCache = new ConcurrentHashMap<>();
    }

    public static DeliveryClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Synchronized, so two concurrent first calls cannot both build components. Call it before
     * getClient, since each new ClientRequest takes the component present at creation time, null
     * if initialize has not run.
     */
    public static synchronized void initialize(Application application, String appKey, String userCountry, String appId, String appVersion) {
        if (InstanceHolder.INSTANCE.component == null) {
            jp.quatenex.toybox.LibraryInitializer.initialize(application);
            InstanceHolder.INSTANCE.component = new DeliveryComponents(application);
            DeliveryComponents component = InstanceHolder.INSTANCE.component;
            component.config.appKey = appKey;
            component.config.userCountry = userCountry;
            component.config.appId = appId;
            component.config.appVersion = appVersion;
            VisibilityTracker lifecycleHandler = component.lifecycleHandler;
            lifecycleHandler.application.registerActivityLifecycleCallbacks(lifecycleHandler.activityCallbacks);
            DeliveryStartTask updater = component.updater;
            updater.eventBus.addListener(updater);

            ClientHolder.init();

        } else {
            DeliveryComponents component2 = InstanceHolder.INSTANCE.component;
            component2.config.appKey = appKey;
            component2.config.userCountry = userCountry;
            component2.config.appId = appId;
            component2.config.appVersion = appVersion;
        }
    }

    public final ClientRequest getClient(String key) {
        if (this.clientCache.containsKey(key)) {
            return this.clientCache.get(key);
        }
        ClientRequest request = new ClientRequest(this.component, key);
        this.clientCache.put(key, request);
        return request;
    }

    /**
     * INSTANCE is created when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    static class InstanceHolder {
        private static final DeliveryClient INSTANCE = new DeliveryClient();
    }
}
