/*
 * Turns ad view events into calls on a ClientRequest, choosing the tracking type and, for video,
 * the VideoEvent. Clicks on the ad go to reportClick. Impression and viewable events use fixed
 * types and send position 0, except the 1px impression. The VideoEvent methods all pass through
 * video(), which sends nothing unless the ad carries a VAST ad.
 */
package com.linecorp.advertise.family.util;

import com.linecorp.advertise.family.api.IAdvertiseEventListener;
import com.linecorp.advertise.family.delivery.client.ClientRequest;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.delivery.model.AdTrackingType;
import com.linecorp.advertise.family.delivery.model.VideoEvent;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;

/**
 * The tracking events of the ad views, each sent once per ad through its client. Positions are in
 * milliseconds and go out as the VAST playhead in seconds.
 */
public class AdvertiseTracker {

    /**
     * Unlike the others, this one hands the click type to reportClick and sends no position.
     */
    public static void trackClick(ClientRequest client, LineAdvertiseContent content, AdvertiseClickType clickType, IAdvertiseEventListener listener) {
        client.reportClick(content, clickType, listener);
    }

    public static void trackClickVideo(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, int positionMs) {
        // Integer division truncates: a click at 2999 ms is sent as second 2.
        client.dispatch(content, AdTrackingType.CLICK, null, null, AdvertiseClickType.VIDEO, positionMs / 1000, listener);
    }

    public static void trackImpression1px(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, int positionMs) {
        // The only impression that carries the play position; the 100% impression below sends 0.
        client.dispatch(content, AdTrackingType.IMPRESSION_1PX, null, null, null, positionMs / 1000, listener);
    }

    public static void trackImpression100p(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener) {
        // This and the viewable events send no video event, no playEvent and no click type.
        client.dispatch(content, AdTrackingType.IMPRESSION_100P, null, null, null, 0, listener);
    }

    public static void trackViewable(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener) {
        client.dispatch(content, AdTrackingType.VIEWABLE, null, null, null, 0, listener);
    }

    public static void trackViewable100p(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener) {
        client.dispatch(content, AdTrackingType.VIEWABLE_100P, null, null, null, 0, listener);
    }

    public static void trackViewableVideo(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener) {
        client.dispatch(content, AdTrackingType.VIEWABLE_VIDEO, null, null, null, 0, listener);
    }

    public static void trackVideoViewable(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, int positionMs) {
        video(client, content, listener, VideoEvent.VIEWABLE, null, positionMs);
    }

    /** playEvent is the point reached: "5s" (seconds) or "25p" (percent). */
    public static void trackPlaytime(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, String playEvent, int positionMs) {
        // playEvent is passed on unchanged; this is the only video event that sends a non-null
        // one.
        video(client, content, listener, VideoEvent.PLAYTIME, playEvent, positionMs);
    }

    public static void trackPause(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, int positionMs) {
        video(client, content, listener, VideoEvent.PAUSE, null, positionMs);
    }

    public static void trackResume(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, int positionMs) {
        video(client, content, listener, VideoEvent.RESUME, null, positionMs);
    }

    public static void trackPlayerExpand(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, int positionMs) {
        video(client, content, listener, VideoEvent.PLAY_EREXPAND, null, positionMs);
    }

    public static void trackPlayerCollapse(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, int positionMs) {
        video(client, content, listener, VideoEvent.PLAY_ERCOLLAPSE, null, positionMs);
    }

    public static void trackError(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener, int positionMs) {
        video(client, content, listener, VideoEvent.ERROR, null, positionMs);
    }

    /**
     * Shared path of the VideoEvent methods. It sends an AdTrackingType.VIDEO dispatch with the
     * event, the optional playEvent and the position in whole seconds.
     */
    private static void video(ClientRequest client, LineAdvertiseContent content, IAdvertiseEventListener listener,
            VideoEvent event, String playEvent, int positionMs) {
        // Without a VAST ad the event is dropped and the listener is not called from here. content
        // and its video must be non-null, or this throws NullPointerException.
        if (content.advertiseContent.video.vastAd != null) {
            // Example: a pause at 12500 ms goes out with event PAUSE, no playEvent, no click type
            // and position 12.
            client.dispatch(content, AdTrackingType.VIDEO, event, playEvent, null, positionMs / 1000, listener);
        }
    }
}
