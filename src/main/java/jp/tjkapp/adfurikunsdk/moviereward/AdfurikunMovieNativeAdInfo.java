package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * A loaded native movie ad: the worker of the network that plays it, or the movie and end card of
 * the SDK's own ad. Its playback events go to the worker's video listener.
 */
public class AdfurikunMovieNativeAdInfo extends MovieRewardData {
    final NativeAdWorker worker;
    String movieUrl;
    String endCardUrl;

    AdfurikunMovieNativeAdInfo(NativeAdWorker worker) {
        this.worker = worker;
        this.adnetworkKey = worker.getAdnetworkKey();
    }

    void notifyStart() {
        if (worker.videoListener != null) {
            worker.videoListener.onNativeAdViewPlayStart(this);
        }
    }

    void notifyFinish(boolean isComplete) {
        if (worker.videoListener != null) {
            worker.videoListener.onNativeAdViewPlayFinish(this, isComplete);
        }
    }

    void notifyFailure(AdfurikunMovieError error) {
        if (worker.videoListener != null) {
            worker.videoListener.onNativeAdViewPlayFail(this, error);
        }
    }

    /** Records the click with the Adfurikun server. */
    void notifyClick() {
        new Thread(new RecordClickTask(worker)).start();
    }
}
