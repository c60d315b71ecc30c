package jp.tjkapp.adfurikunsdk.moviereward;

import android.os.Handler;
import android.os.Looper;

import com.glossomadslib.util.HandlerUtils;

import java.util.ArrayList;

/**
 * The native movie ad slot of one app id: it gets the slot's settings, makes a worker for each of
 * its ad networks (AdnetworkWorker_&lt;key&gt;) and loads them; its loader reports the ads that are
 * ready to the load listener.
 */
class AdfurikunMovieNativeAdBase extends MovieMediatorCommon {
    final Loader loader = new Loader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AdfurikunMovieNativeAdBase(String appId) {
        initialize(appId, 15);
    }

    /** On the slot's thread: a ready ad is reported at once, the others are loaded. */
    void load() {
        HandlerUtils.a(handler, new Runnable() {
            @Override
            public void run() {
                if (isStopped()) {
                    return;
                }
                AdInfo adInfo = fetchAdInfo(getInfoListener);
                if (adInfo == null) {
                    return;
                }
                makeWorkers(adInfo);
                for (AdnetworkWorkerCommon common : new ArrayList<>(workers)) {
                    AdnetworkWorker worker = (AdnetworkWorker) common;
                    if (worker.isPrepared()) {
                        loader.loaded(worker);
                    } else {
                        sendAdLookup(worker.getAdnetworkKey(), false);
                        worker.preload();
                    }
                }
            }
        });
    }

    /** Once, and again after a worker has been destroyed. */
    private void makeWorkers(AdInfo adInfo) {
        boolean destroyed = false;
        for (AdnetworkWorkerCommon worker : workers) {
            destroyed |= ((AdnetworkWorker) worker).isDestroyed();
        }
        if (destroyed) {
            workers.clear();
            queue.clear();
        }
        if (!workers.isEmpty()) {
            return;
        }
        for (AdInfoDetail detail : adInfo.adInfoDetailArray) {
            try {
                AdnetworkWorker worker = (AdnetworkWorker) Class.forName(AdnetworkWorker.class.getName() + "_" + detail.adnetworkKey).newInstance();
                worker.setupWorker(detail, this);
                if (worker.isEnable()) {
                    worker.loader = loader;
                    worker.initWorker();
                    workers.add(worker);
                }
            } catch (ReflectiveOperationException e) {
                LogUtil.debug_w("adfurikun", "no worker for ad network " + detail.adnetworkKey);
            }
        }
    }

    class Loader {
        AdfurikunNativeAdLoadListener loadListener;

        void loaded(AdnetworkWorker worker) {
            if (!queue.contains(worker)) {
                queue.add(worker);
            }
            sendAdReady(worker.getAdnetworkKey());
            final AdfurikunMovieNativeAdInfo adInfo = new AdfurikunMovieNativeAdInfo(worker);
            worker.adInfo = adInfo;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.onNativeAdLoadFinish(adInfo, "");
                    }
                }
            });
        }

        /** Reported only while no other network has an ad ready. */
        void failed(final AdnetworkWorker worker) {
            if (!queue.isEmpty()) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (loadListener != null) {
                        loadListener.onNativeAdLoadError(new AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.NO_AD),
                                worker.getAdnetworkName() + " has no ad");
                    }
                }
            });
        }
    }
}
