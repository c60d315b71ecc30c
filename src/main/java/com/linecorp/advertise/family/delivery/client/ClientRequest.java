/*
 * Gives callers a request object bound to one inventory key. fetchContents packs its arguments
 * into an AdMetadata, registers an empty content list in the loader, and runs a FetchTask in the
 * background that reports back to the listener through a callback. dispatch sends tracking events
 * for a LineAdvertiseContent through the BatchLoader. It skips an event the content has already
 * recorded, and it records an event only once it has been queued. reportClick is dispatch with the
 * CLICK tracking type and no video data.
 */
package com.linecorp.advertise.family.delivery.client;

import com.linecorp.advertise.family.api.IAdvertiseContent;
import com.linecorp.advertise.family.api.IAdvertiseEventListener;
import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.callback.DismissCallback;
import com.linecorp.advertise.family.callback.ResultCallback2;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.delivery.loader.AdvertiseLoader;
import com.linecorp.advertise.family.delivery.loader.BatchLoader;
import com.linecorp.advertise.family.delivery.loader.FetchTask;
import com.linecorp.advertise.family.delivery.model.AdEventTracker;
import com.linecorp.advertise.family.delivery.model.AdMetadata;
import com.linecorp.advertise.family.delivery.model.AdTrackingType;
import com.linecorp.advertise.family.delivery.model.AdvertiseContent;
import com.linecorp.advertise.family.delivery.model.VideoEvent;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;

import java.util.ArrayList;
import java.util.List;

public class ClientRequest {
    public final DeliveryComponents delivery;
    private final String inventoryKey;

    public ClientRequest(DeliveryComponents container, String key) {
        assert container != null;
        assert key != null;

        this.delivery = container;
        this.inventoryKey = key;
    }

    public final void fetchContents(int count, String extra, boolean flag, int limit, final IAdvertiseEventListener iAdvertiseEventListener) {
        AdvertiseLoader loader = this.delivery.getDeliveryManager();
        AdMetadata metadata = new AdMetadata(this.inventoryKey, extra, count, flag, limit);
        // The callback hands the result code and list straight to the listener; a null list
        // reaches the listener as null.
        ResultCallback2 resultCallBack = new ResultCallback2() {
            @Override
            public final void onResult(ResultCode resultCode, List<LineAdvertiseContent> advertiseContents) {

                if(advertiseContents != null) {
                    iAdvertiseEventListener.onResult(resultCode, advertiseContents);
                } else {
                    iAdvertiseEventListener.onResult(resultCode, null);
                }

            }
        };

        // The empty list is put into the loader's map before the task starts, so the background
        // task can find it by metadata key; a second fetch with the same key replaces the earlier
        // list.
        ArrayList<LineAdvertiseContent> contents = new ArrayList<>();
        loader.contentsByKey.put(metadata.key, contents);
        loader.taskRunner.runInBackground(new FetchTask(loader, metadata, resultCallBack));

    }

    public final void reportClick(IAdvertiseContent iAdvertiseContent, AdvertiseClickType advertiseClickType, IAdvertiseEventListener iAdvertiseEventListener) {

        dispatch(iAdvertiseContent, AdTrackingType.CLICK, null, null, advertiseClickType, 0, iAdvertiseEventListener);
    }

    /**
     * Only LineAdvertiseContent is handled; any other IAdvertiseContent returns without sending
     * anything or calling the listener.
     */
    public final void dispatch(IAdvertiseContent iContent, AdTrackingType trackingType, VideoEvent videoEvent, String videoPlayEvent, AdvertiseClickType advertiseClickType, int videoPlaySeconds, IAdvertiseEventListener eventListener) {
        BatchLoader eventDispatcher = this.delivery.getEventDispatcher();

        if (iContent instanceof LineAdvertiseContent) {
            LineAdvertiseContent content = (LineAdvertiseContent) iContent;
            // These three checks stop duplicates: the call returns if the tracking type, the named
            // video play event or the video event has already been recorded on this content. A
            // null videoPlayEvent or videoEvent skips its own check.
            if (content.isSent(trackingType)) {
                return;
            }
            if (videoPlayEvent != null && content.hasVideoPlayEvent(videoPlayEvent)) {
                return;
            }
            if (videoEvent != null && content.isVideoSent(videoEvent)) {
                return;
            }

            if (trackingType != AdTrackingType.VIDEO) {

                String appKey = "InventoryKey : " + this.inventoryKey;
                appKey = appKey + "\nUaid : " + iContent.getContent();
                appKey = appKey + "\nEvent : " + trackingType.name();
                if (advertiseClickType != null) {
                    appKey = appKey + "\nClick : " + advertiseClickType.name();
                }
            }
            AdvertiseContent advertiseContent = content.advertiseContent;
            AdEventTracker tracker = new AdEventTracker(advertiseContent, trackingType, videoEvent, videoPlayEvent, advertiseClickType, videoPlaySeconds);
            // The content is marked only after loadAds is called. A tracker without URLs leaves
            // the content unmarked, so a later dispatch of the same event is tried again.
            if (tracker.hasUrls()) {

                DismissCallback dismissCallback = new DismissCallback() {
                    @Override
                    public final void onDismiss() {
                    }
                };
                eventDispatcher.loadAds(tracker);
                // All three marks are set together, so a repeat of any of them is caught by the
                // checks above.
                content.markSent(trackingType);
                content.addVideoPlayEvent(videoPlayEvent);
                content.markVideoSent(videoEvent);
            }
        }
    }
}
