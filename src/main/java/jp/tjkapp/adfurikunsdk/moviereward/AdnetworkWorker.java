package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Base of the ad network workers (AdnetworkWorker_&lt;key&gt;): the events a network reports are
 * passed on to the slot's loader, the playback listener and the Adfurikun server.
 */
public abstract class AdnetworkWorker extends NativeAdWorker {
    /** Set once a play has been reported complete; play() clears it. */
    protected boolean isCompleted;
    protected boolean isLoadingAd;
    AdfurikunMovieNativeAdBase.Loader loader;
    private boolean rewardable;
    private boolean destroyed;

    abstract String getAdnetworkName();

    abstract boolean isProvideTestMode();

    protected final String logTag() {
        return getAdnetworkName() + "(" + getAdnetworkKey() + ")";
    }

    /** Whether the slot rewards its viewer; the native ad slot (15) does not. */
    protected final boolean isRewarded() {
        return mediator.mediaType != 15;
    }

    protected final boolean checkAdnetwork(String adnetworkKey, String className) {
        return checkSdkExists(getAdnetworkName(), className);
    }

    protected final boolean isDestroyed() {
        return destroyed;
    }

    protected final void setRewardable(boolean rewardable) {
        this.rewardable = rewardable;
    }

    protected final void onLoadSuccess() {
        isLoadingAd = false;
        setPrepared(true);
        loader.loaded(this);
    }

    protected final void onLoadFailure() {
        isLoadingAd = false;
        setPrepared(false);
        loader.failed(this);
    }

    protected final void onImpression() {
        recordImpression();
    }

    protected final void onPlayStart() {
        if (adInfo != null) {
            adInfo.notifyStart();
        }
    }

    protected final void onPlayEnded() {
        if (adInfo != null) {
            adInfo.notifyFinish(true);
        }
    }

    protected final void onPlayComplete() {
        recordFinished();
    }

    protected final void onPlayFailure() {
        onError(0, null);
    }

    protected final void onError(int errorCode, String message) {
        mediator.sendPlayError(getAdnetworkKey(), errorCode, message);
        if (adInfo != null) {
            adInfo.notifyFailure(new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE));
        }
    }

    /** A close before the end finishes the play unwatched. */
    protected final void onPlayClose() {
        if (!isCompleted && adInfo != null) {
            adInfo.notifyFinish(false);
        }
    }

    /** The ad has been used: the next one must be loaded. */
    protected final void onPlayFinish() {
        setPrepared(false);
        mediator.getQueue().remove(this);
    }

    @Override
    protected void destroy() {
        destroyed = true;
        super.destroy();
    }
}
