/*
 * Holds the event store and HTTP sender used for tracking and fires tracking URLs. loadAds sends
 * each URL of an AdEventTracker as its own background task with a callback that ignores the
 * response. The loader, provider and finished fields are read and written by BatchLoadTask and
 * BatchLoader$2 for batched sends.
 */
package com.linecorp.advertise.family.delivery.loader;

import com.linecorp.advertise.family.delivery.model.AdEventTracker;
import com.linecorp.advertise.family.delivery.service.EventStore;
import com.linecorp.advertise.family.delivery.service.HttpSender;
import com.linecorp.advertise.family.fetch.FetchRequest;
import com.linecorp.advertise.family.fetch.FetchResponse;
import com.linecorp.advertise.family.fetch.Requester;
import com.linecorp.advertise.family.locale.DeviceInfo2;
import com.linecorp.advertise.family.manager.SessionIdManager;
import com.linecorp.advertise.family.runtime.ThreadPools;

/**
 * Sends tracking requests through the event store and the http provider.
 */
public class BatchLoader {
    private DeviceInfo2 settings;
    private SessionIdManager sessionManager;
    public ThreadPools executor;
    /**
     * Set to true by BatchLoader$2 when the last event of a batch is deleted; it starts true and
     * nothing here resets it.
     */
    public boolean finished = true;
    EventStore loader;
    HttpSender provider;

    public BatchLoader(EventStore loader, HttpSender provider, DeviceInfo2 settings, SessionIdManager sessionManager, ThreadPools executor) {
        // Java assert statements, checked only when assertions are enabled at runtime.
        assert settings != null;

        assert sessionManager != null;

        this.loader = loader;
        this.provider = provider;
        this.settings = settings;
        this.sessionManager = sessionManager;
        this.executor = executor;
    }

    public final void loadAds(AdEventTracker eventTracker) {
        // A null URL list counts as zero, so nothing is sent.
        int trackingUrlCount = eventTracker.urls != null ? eventTracker.urls.size() : 0;

        if (trackingUrlCount > 0) {
            for (String trackingUrl : eventTracker.urls) {
                executor.runInBackground(new Runnable() {
                    public void run() {
                        try {
                            Requester.FetchCallback fetchCallback = new Requester.FetchCallback() {
                                @Override
                                public final void onResponse(FetchRequest request, FetchResponse response) {
                                }
                            };
                            // The response is discarded and any exception from sending is
                            // swallowed, so one failing URL does not stop the others.
                            provider.sendRequest(trackingUrl, fetchCallback);
                        } catch (Exception e) {
                        }

                    }
                });
            }
        }
    }
}
