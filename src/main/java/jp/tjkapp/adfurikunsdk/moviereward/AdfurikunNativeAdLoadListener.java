package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Result of loading a native movie ad.
 */
public interface AdfurikunNativeAdLoadListener {
    void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo adInfo, String message);

    void onNativeAdLoadError(AdfurikunMovieError error, String message);
}
