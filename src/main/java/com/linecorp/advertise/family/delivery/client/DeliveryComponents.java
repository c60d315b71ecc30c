/*
 * Builds and wires the whole delivery object graph in one constructor. The constructor makes a
 * single ThreadPools and a single HttpClient2 and shares them with the background services. It
 * builds dependencies before the objects that need them: the database before the DAOs, the
 * lifecycle tracker before the session manager, the ad-id fetcher before the device info, and the
 * event dispatcher before the updater. The package-private fields are read directly by
 * DeliveryClient, which also registers callbacks on them. The getters hand the loader and
 * dispatcher to ClientRequest.
 */
package com.linecorp.advertise.family.delivery.client;

import android.app.Application;

import com.linecorp.advertise.family.config.LocalStore;
import com.linecorp.advertise.family.delivery.client.support.AdvertiseClickHandler;
import com.linecorp.advertise.family.delivery.loader.AdvertiseLoader;
import com.linecorp.advertise.family.delivery.loader.BatchLoader;
import com.linecorp.advertise.family.delivery.service.AdDeliveryHub;
import com.linecorp.advertise.family.delivery.service.AdFetcher;
import com.linecorp.advertise.family.delivery.service.EventStore;
import com.linecorp.advertise.family.delivery.service.HttpSender;
import com.linecorp.advertise.family.delivery.storage.AdDatabase;
import com.linecorp.advertise.family.delivery.storage.sqlite.AdDao;
import com.linecorp.advertise.family.delivery.storage.sqlite.EventDao;
import com.linecorp.advertise.family.fetch.HttpClient2;
import com.linecorp.advertise.family.fetch.http.HttpClientProvider;
import com.linecorp.advertise.family.fetch.http.HttpFetcher;
import com.linecorp.advertise.family.util.VisibilityTracker;
import com.linecorp.advertise.family.locale.AdIdFetcher;
import com.linecorp.advertise.family.locale.DeviceInfo2;
import com.linecorp.advertise.family.manager.DeliveryStartTask;
import com.linecorp.advertise.family.manager.SessionIdManager;
import com.linecorp.advertise.family.model.ConfigStore;
import com.linecorp.advertise.family.runtime.ThreadPools;
import com.linecorp.multimedia.exocomponents.MMFileCacheInjector;

public class DeliveryComponents {
    final Application application;
    final AdvertiseClickHandler settings;
    final LocalStore storage;
    final DeliveryStartTask updater;
    /**
     * Not final: DeliveryClient writes appKey, userCountry, appId and appVersion into this object
     * on every initialize. The same instance goes to AdDeliveryHub and HttpSender, so both see
     * those updates.
     */
    ConfigStore config;
    final BatchLoader eventDispatcher;
    final SessionIdManager sessionManager;
    final AdFetcher loader;
    final AdvertiseLoader deliveryManager;
    final AdDatabase database;
    final DeviceInfo2 connectivity;
    VisibilityTracker lifecycleHandler;
    AdIdFetcher networkMonitor;

    /**
     * The asserts are checked only when assertions are enabled. Otherwise a null field is returned
     * as is.
     */
    public final AdvertiseLoader getDeliveryManager() {
        assert deliveryManager != null;
        return deliveryManager;
    }

    public final BatchLoader getEventDispatcher() {
        assert eventDispatcher != null;
        return eventDispatcher;
    }

    public final AdvertiseClickHandler getSettings() {
        assert settings != null;
        return settings;
    }

    public DeliveryComponents(Application application) {
        this.application = application;
        this.settings = new AdvertiseClickHandler();
        this.storage = new LocalStore(this.application);
        this.config = new ConfigStore();

        // This one pool set is passed to every component that runs work off the calling thread.
        // The loader, the event store and the trackers therefore share its threads.
        ThreadPools threadPools = new ThreadPools();
        HttpFetcher httpFetcher = new HttpFetcher(new HttpClientProvider());
        // store
        this.database = new AdDatabase(application);

        // network
        HttpClient2 httpClient = new HttpClient2(httpFetcher, threadPools);
        // The lifecycle tracker is built before the session manager, which takes it as input.
        // DeliveryClient later registers its activityCallbacks with the Application.
        this.lifecycleHandler = new VisibilityTracker(application, threadPools);
        this.sessionManager = new SessionIdManager(this.lifecycleHandler);

        AdDao adDao = new AdDao(this.database);
        EventDao eventDao = new EventDao(this.database);

        MMFileCacheInjector cacheInjector = new MMFileCacheInjector(application);

        // networkMonitor must exist before DeviceInfo2, which takes it. The resulting connectivity
        // object is shared by the hub, the sender and the event dispatcher.
        this.networkMonitor = new AdIdFetcher(application, threadPools);
        this.loader = new AdFetcher(adDao, threadPools);
        this.connectivity = new DeviceInfo2(this.application, this.networkMonitor);

        EventStore eventStore = new EventStore(eventDao, threadPools);
        // The hub fetches ads and the sender posts events. Both use the same HttpClient2,
        // LocalStore and ConfigStore.
        AdDeliveryHub adDeliveryHub = new AdDeliveryHub(httpClient, this.connectivity, this.storage, this.config);
        HttpSender httpSender = new HttpSender(httpClient, this.storage, connectivity, this.config);

        // These two are the objects ClientRequest uses: deliveryManager for fetching contents and
        // eventDispatcher for tracking events. updater is built last because it needs both the
        // dispatcher and the lifecycle tracker.
        this.deliveryManager = new AdvertiseLoader(this.loader, adDeliveryHub, threadPools, cacheInjector);
        this.eventDispatcher = new BatchLoader(eventStore, httpSender, connectivity, sessionManager, threadPools);
        this.updater = new DeliveryStartTask(eventDispatcher, lifecycleHandler);
    }
}
