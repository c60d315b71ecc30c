/*
 * Holds one delivered ad together with flags that record which tracking beacons and video events
 * have already been reported, plus mutable video playback state. markSent/isSent and
 * markVideoSent/isVideoSent act as set/query pairs over fixed boolean fields selected by enum,
 * while addVideoPlayEvent/hasVideoPlayEvent do the same over an open list of strings.
 * getTrackingEvents turns the configured second offsets and percentages into playback checkpoints,
 * but only once duration is positive, and keeps them after the first build. Callers therefore
 * assign duration before asking for checkpoints.
 */
package com.linecorp.advertise.family.delivery.client.model;

import com.linecorp.advertise.family.api.IAdvertiseContent;
import com.linecorp.advertise.family.delivery.model.AdTrackingType;
import com.linecorp.advertise.family.delivery.model.AdvertiseContent;
import com.linecorp.advertise.family.delivery.model.ConfigTableInfo;
import com.linecorp.advertise.family.delivery.model.VideoEvent;
import com.linecorp.advertise.family.view.video.VideoPlaybackArgs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Raw advertise content with its delivery tracking state
 */
public class LineAdvertiseContent implements IAdvertiseContent, Serializable {

    public enum VideoStatus {
        DEFAULT,
        COMPLETE,
        ERROR,
        FORCE_PAUSE,
    }

    public final AdvertiseContent advertiseContent;
    public final ConfigTableInfo deliveryModel;

    /** Service specific key */
    public final String inventoryKey;

    /** Impression */
    private boolean impression1pxSent;
    private boolean impression100pSent;

    /** Viewable */
    private boolean viewableSent;
    private boolean viewable100pSent;
    private boolean viewableVideoSent;

    /** Video Measurement */
    private boolean videoImpressionSent;
    private boolean videoViewableSent;
    private boolean muteSent;
    private boolean unmuteSent;
    private boolean pauseSent;
    private boolean resumeSent;
    private boolean playerExpandSent;
    private boolean playerCollapseSent;

    /** For Video */
    public boolean videoPlayerStarted;
    public boolean videoEnded;

    /**
     * Both arrays are taken by reference from the VAST data in the constructor and stay null when
     * no VAST ad is present, in which case getTrackingEvents adds no checkpoints from that source.
     */
    private int[] videoMeasurementPercentages;
    private int[] videoMeasurementSeconds;

    public int duration;
    public int startPosition = -1;
    /**
     * Only a value above zero counts as a seek position in hasSeekPosition.
     */
    public int seekPosition;

    public VideoStatus videoStatus = VideoStatus.DEFAULT;

    /** Tracking events, built lazily once the duration is known. */
    private CopyOnWriteArrayList<VideoPlaybackArgs> trackingEvents = new CopyOnWriteArrayList<>();

    /**
     * Only the three-argument constructor creates this list; the no-argument constructor leaves it
     * null.
     */
    private List<String> sentVideoPlayEvents;

    /**
     * Every final field stays null here, so getContent and describe dereference a null
     * advertiseContent on such an instance.
     */
    public LineAdvertiseContent() {
        this.advertiseContent = null;
        this.deliveryModel = null;
        this.inventoryKey = null;
    }

    public LineAdvertiseContent(AdvertiseContent advertiseContent
        , ConfigTableInfo deliveryModel
        , String inventoryKey) {

        // The assert is checked only when the JVM runs with assertions enabled; otherwise a null
        // key is stored as is.
        assert inventoryKey != null;
        this.advertiseContent = advertiseContent;
        this.deliveryModel = deliveryModel;
        this.inventoryKey = inventoryKey;
        this.sentVideoPlayEvents = new ArrayList<>();
        // advertiseContent and its video must be non-null here, or construction throws a
        // NullPointerException.
        if (advertiseContent.video.vastAd != null) {
            this.videoMeasurementPercentages = advertiseContent.video.vastAd.progressPercents;
            this.videoMeasurementSeconds = advertiseContent.video.vastAd.offsetMillis;
        }
    }

    @Override
    public final String getContent() {
        return advertiseContent.uniqueAdId;
    }

    /**
     * Check if this content has seek position.
     * @return boolean
     */
    public final boolean hasSeekPosition() {
        return this.seekPosition > 0;
    }

    public final CopyOnWriteArrayList<VideoPlaybackArgs> getTrackingEvents() {
        // Duration 이 설정이 안되었으면 null 을 반환합니다.
        if (this.duration <= 0) {
            // Returns null rather than an empty list, so callers must check; nothing is built or
            // cached, so a later call after duration is set still builds the checkpoints.
            return null;
        }
        // 비어있다면 생성합니다.
        if (this.trackingEvents.size() == 0) {
            // 고정 시간 ( 1초 2초 3초 )
            if (this.videoMeasurementSeconds != null) {
                // Second-based checkpoints are added before the percentage ones, so list order
                // follows the configuration, not playback time.
                for (int index = 0; index < this.videoMeasurementSeconds.length; index++) {
                    // Each entry is read as whole seconds: a value of 3 becomes a checkpoint at
                    // 3000 ms labelled "3s".
                    int ms = this.videoMeasurementSeconds[index] * 1000;
                    this.trackingEvents.add(new VideoPlaybackArgs(ms, this.videoMeasurementSeconds[index] + "s"));
                }
            }
            // 백분율 ( 10% 20% ..100% )
            if (this.videoMeasurementPercentages != null) {
                for (int index = 0; index < this.videoMeasurementPercentages.length; index++) {
                    // percent to time
                    int ms = (int) ((this.videoMeasurementPercentages[index] / 100f) * this.duration);
                    this.trackingEvents.add(new VideoPlaybackArgs(ms, this.videoMeasurementPercentages[index] + "p"));
                }
            }
        }
        return this.trackingEvents;
    }

    /**
     * Marks the tracking type as sent.
     *
     * @param trackingType the trackingType
     */
    public final void markSent(AdTrackingType trackingType) {
        // A null type is ignored rather than rejected.
        if (trackingType == null) {
            return;
        }

        switch (trackingType) {
            case IMPRESSION_1PX:
                this.impression1pxSent = true;
                break;
            case IMPRESSION_100P:
                this.impression100pSent = true;
                break;
            case VIEWABLE:
                this.viewableSent = true;
                break;
            case VIEWABLE_100P:
                this.viewable100pSent = true;
                break;
            case VIEWABLE_VIDEO:
                this.viewableVideoSent = true;
                break;
            // Tracking types without a field here are dropped silently, and isSent reports false
            // for them.
            default:
                break;
        }
    }

    public final boolean isSent(AdTrackingType trackingType) {
        if (trackingType == null) {
            return false;
        }

        switch (trackingType) {
            case IMPRESSION_1PX:
                return this.impression1pxSent;
            case IMPRESSION_100P:
                return this.impression100pSent;
            case VIEWABLE:
                return this.viewableSent;
            case VIEWABLE_100P:
                return this.viewable100pSent;
            case VIEWABLE_VIDEO:
                return this.viewableVideoSent;
            default:
                break;
        }
        // Reached for types with no field, matching markSent which never records them.
        return false;
    }

    public final void addVideoPlayEvent(String videoPlayEventType) {
        if (videoPlayEventType == null) {
            return;
        }
        // Duplicates are kept; the list has no deduplication and no synchronization.
        sentVideoPlayEvents.add(videoPlayEventType);
    }

    public final boolean hasVideoPlayEvent(String videoPlayEventType) {
        if (videoPlayEventType == null) {
            return false;
        }
        // Linear scan using exact, case-sensitive string equality; stored entries are never null
        // because addVideoPlayEvent rejects null.
        for (int index = 0; index < sentVideoPlayEvents.size(); index++) {
            if (sentVideoPlayEvents.get(index).equals(videoPlayEventType)) {
                return true;
            }
        }
        return false;
    }

    public final void markVideoSent(VideoEvent videoEvent) {
        if (videoEvent == null) {
            return;
        }

        switch (videoEvent) {
            case IMPRESSION:
                this.videoImpressionSent = true;
                break;
            case VIEWABLE:
                this.videoViewableSent = true;
                break;
            case MUTE:
                this.muteSent = true;
                break;
            case UNMUTE:
                this.unmuteSent = true;
                break;
            case PAUSE:
                this.pauseSent = true;
                break;
            case RESUME:
                this.resumeSent = true;
                break;
            case PLAY_EREXPAND:
                this.playerExpandSent = true;
                break;
            case PLAY_ERCOLLAPSE:
                this.playerCollapseSent = true;
                break;
            // Video events without a field here are not recorded, so isVideoSent returns false for
            // them.
            default:
                break;
        }
    }

    public final boolean isVideoSent(VideoEvent videoEvent) {
        if (videoEvent == null) {
            return false;
        }

        switch (videoEvent) {
            case IMPRESSION:
                return this.videoImpressionSent;
            case VIEWABLE:
                return this.videoViewableSent;
            case MUTE:
                return this.muteSent;
            case UNMUTE:
                return this.unmuteSent;
            case PAUSE:
                return this.pauseSent;
            case RESUME:
                return this.resumeSent;
            case PLAY_EREXPAND:
                return this.playerExpandSent;
            case PLAY_ERCOLLAPSE:
                return this.playerCollapseSent;
            default:
                break;
        }

        // Mirrors markVideoSent: any event it does not record reads as not sent.
        return false;
    }

    @Override
    public String toString() {
        // Prints the checkpoint list as currently cached, without triggering the lazy build in
        // getTrackingEvents.
        return "LineAdvertiseContent{" +
                "inventoryKey='" + inventoryKey + '\'' +
                ", isSendImpression1px=" + impression1pxSent +
                ", isSendImpression100p=" + impression100pSent +
                ", isSendViewable=" + viewableSent +
                ", isSendViewable100p=" + viewable100pSent +
                ", isSendViewableVideo=" + viewableVideoSent +
                ", isVideoPlayerStart=" + videoPlayerStarted +
                ", sentVideoPlayEvent=" + sentVideoPlayEvents +
                ", isSendVideoImpression=" + videoImpressionSent +
                ", isSendVideoViewable=" + videoViewableSent +
                ", isSendMute=" + muteSent +
                ", isSendUnMute=" + unmuteSent +
                ", isSendPause=" + pauseSent +
                ", isSendResume=" + resumeSent +
                ", isSendPlayerExpand=" + playerExpandSent +
                ", isSendPlayerCollapse=" + playerCollapseSent +
                ", duration=" + duration +
                ", seekPosition=" + seekPosition +
                ", videoStatus=" + videoStatus +
                ", videoMeasurementPercentages=" + Arrays.toString(videoMeasurementPercentages) +
                ", videoMeasurementSeconds=" + Arrays.toString(videoMeasurementSeconds) +
                ", trackingEventsList=" + trackingEvents +
                '}';
    }

    public static String describe(LineAdvertiseContent advertiseContent) {
        // A null argument yields "n/a"; a non-null instance built by the no-argument constructor
        // throws because advertiseContent is null.
        return (advertiseContent == null) ? "n/a" : advertiseContent.advertiseContent.uniqueAdId;
    }
}
