package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Playback of a native movie ad: it starts, then finishes (in full or not) or fails.
 */
public interface AdfurikunNativeAdVideoListener {
    void onNativeAdViewPlayStart(AdfurikunMovieNativeAdInfo adInfo);

    void onNativeAdViewPlayFinish(AdfurikunMovieNativeAdInfo adInfo, boolean isComplete);

    void onNativeAdViewPlayFail(AdfurikunMovieNativeAdInfo adInfo, AdfurikunMovieError error);
}
