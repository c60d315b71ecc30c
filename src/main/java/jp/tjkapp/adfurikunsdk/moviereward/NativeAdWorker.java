package jp.tjkapp.adfurikunsdk.moviereward;

import android.view.View;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * An ad network's worker as the native ad player uses it: the view it plays in, its size, the
 * play's dynamic data and the listener of its playback.
 */
abstract class NativeAdWorker extends AdnetworkWorkerCommon {
    AdfurikunNativeAdVideoListener videoListener;
    /** The loaded ad, as handed to the listeners. */
    AdfurikunMovieNativeAdInfo adInfo;
    private FrameLayout adView;

    void setup(int width, int height) {
        setViewSize(width, height);
    }

    /** The view the ad plays in; networks that play full screen leave it empty. */
    View getAdView() {
        if (adView == null) {
            adView = new FrameLayout(AdfurikunSdk.getInstance().getAppContext());
        }
        return adView;
    }

    void setDynamicData(Map<String, String> dynamicData) {
        setCustomParams(dynamicData);
    }

    void pausePlayback() {
    }

    void setAdSize(int width, int height) {
        setViewSize(width, height);
    }

    void changeAdSize(int width, int height) {
        if (adView != null) {
            adView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        }
    }
}
