/*
 * Requests ads for one slot through a per-slot delivery client and hands the result to
 * loadListener. The network callback only posts a Runnable to the Handler, so the listener runs on
 * the Handler's thread rather than the callback's thread. requestAds needs the SDK's
 * DeliveryClient component to be set first.
 */
package com.linecorp.advertise.family.manager;

import android.os.Handler;

import com.linecorp.advertise.family.api.IAdvertiseEventListener;
import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.ClientRequest;
import com.linecorp.advertise.family.delivery.client.DeliveryClient;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;

import java.util.List;

public class LineNativeAdsManager {
    private ClientRequest deliveryClient;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the manager must
     * be created on a thread that has one, normally the main thread.
     */
    private Handler mainHandler = new Handler();
    private Boolean forceRefresh = false;
    private int adCount = 0;
    private String slotId;

    public LineNativeAdsManager(String slotId) {
        this.slotId = slotId;
        this.deliveryClient = DeliveryClient.getInstance().getClient(slotId);
    }

    public interface OnAdvertiseLoadListener {
        void onResult(ResultCode code, List<LineAdvertiseContent> contents);
    }

    public OnAdvertiseLoadListener loadListener;

    public final void load() {
        // Asks for two ads with no session id.
        requestAds(2, null);
    }

    public final void requestAds(int numAdsRequested, String sessionId) {
        if (DeliveryClient.getInstance().component == null) {
            throw new IllegalArgumentException("LINE AD SDK has not been initialized.");
        }
        deliveryClient.fetchContents(numAdsRequested, sessionId, forceRefresh, adCount, new IAdvertiseEventListener() {
            @Override
            public final void onResult(final ResultCode code, final List<LineAdvertiseContent> contents) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // loadListener is read when the posted Runnable runs, so a listener set
                        // after the request still gets the result, and a null listener drops it.
                        if (loadListener != null) {
                            loadListener.onResult(code, contents);
                        }
                    }
                });
            }
        });
    }
}
