/*
 * Adapts the AMoAd interstitial video SDK to the worker lifecycle and forwards its callbacks as
 * load and playback events. initWorker must run first: it reads sid and tag from params, obtains
 * the SDK object and attaches a single listener. preload then loads on the UI thread, isPrepared
 * reports readiness, and play shows the ad. The isCompleted flag is shared between play and the
 * listener so that callbacks for a finished playback are dropped. destroy detaches everything,
 * after which every other method does nothing.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import com.amoad.AMoAdInterstitialVideo
import com.amoad.AdResult

class AdnetworkWorker_6010 : AdnetworkWorker() {

    private var sid: String? = null
    private var tag: String? = null
    private var interstitialVideo: AMoAdInterstitialVideo? = null
    private var listener: AMoAdInterstitialVideo.Listener? = null
    private var context: Context? = null

    override fun initWorker() {
        context = AdfurikunSdk.getInstance().appContext
        LogUtil.debug("adfurikun", logTag() + " init")
        sid = params.getString("sid")
        tag = params.getString("tag")
        // Setup needs both a non-blank sid and an app context; otherwise interstitialVideo stays
        // null and later safe calls silently do nothing.
        if (!(sid.isNullOrBlank() || context == null)) {
            interstitialVideo = AMoAdInterstitialVideo.sharedInstance(context, sid, tag)
            interstitialVideo?.let {
                // The cancellable flag is the inverse of isRewarded(), so it is false for a
                // rewarded worker and true otherwise.
                it.setCancellable(!isRewarded())
                // The listener is created only once and reused if initWorker runs again, until
                // destroy clears it.
                if (listener == null) {
                    listener = object : AMoAdInterstitialVideo.Listener {
                        override fun onLoad(amoAd: AMoAdInterstitialVideo, adResult: AdResult) {
                            LogUtil.debug("adfurikun", logTag() + ": AMoAdInterstitialVideo.Listener().onLoad : " + adResult.name)
                            // Only Success counts as loaded, and both Failure and Empty count as a
                            // load failure; any other result reports nothing.
                            when (adResult) {
                                AdResult.Success -> {
                                    onLoadSuccess()
                                }
                                AdResult.Failure, AdResult.Empty -> {
                                    onLoadFailure()
                                }
                                else -> {
                                    // 何もしない
                                }
                            }
                        }

                        override fun onStart(amoAdInterstitialVideo: AMoAdInterstitialVideo) {
                            // isCompleted is set in onComplete and cleared in play, so a late
                            // onStart after completion is ignored until the next play.
                            if (isCompleted) {
                                return
                            }
                            LogUtil.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onStart")
                            onPlayStart()
                            onImpression()
                        }

                        override fun onComplete(amoAdInterstitialVideo: AMoAdInterstitialVideo) {
                            if (isCompleted) {
                                return
                            }
                            LogUtil.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onComplete")
                            onPlayEnded()
                            onPlayComplete()
                            // The flag is set after reporting, so a repeated onComplete for the
                            // same playback is dropped.
                            isCompleted = true
                        }

                        override fun onFailed(amoAdInterstitialVideo: AMoAdInterstitialVideo) {
                            LogUtil.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onFailed")
                            // A playback failure is reported first and then the playback is
                            // finished.
                            onPlayFailure()
                            onPlayFinish()
                        }

                        override fun onShown(amoAdInterstitialVideo: AMoAdInterstitialVideo) {
                            LogUtil.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onShown")
                            // 何もしない
                        }

                        override fun onDismissed(amoAdInterstitialVideo: AMoAdInterstitialVideo) {
                            LogUtil.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onDismissed")
                            // When the ad is dismissed, the close is reported before the finish.
                            onPlayClose()
                            onPlayFinish()
                        }

                        override fun onClick(amoAdInterstitialVideo: AMoAdInterstitialVideo) {
                            LogUtil.detail("adfurikun", logTag() + " AMoAdInterstitialVideo.Listener() onClick")
                        }
                    }
                }
                it.setListener(listener)
            } ?: run {
                // This runs when sharedInstance returned null even though sid and context were
                // valid.
                LogUtil.debug("adfurikun", "${logTag()} : init is failed. sid : $sid tag : $tag")
            }
        }
    }

    override fun preload() {
        Util.runOnUiThread {
            interstitialVideo?.let {
                // Skips the load when an ad is already loaded, so repeated preload calls don't
                // reload it.
                if (!it.isLoaded) {
                    it.load(AdfurikunSdk.getInstance().appContext)
                }
            }
        }
    }

    override fun isPrepared() : Boolean {
        // Returns false when there is no SDK object, nothing is loaded, or the worker is
        // destroyed.
        val result = (interstitialVideo?.isLoaded == true) && !isDestroyed()
        LogUtil.debug("adfurikun", logTag() + ": try isPrepared: " + result)
        return result
    }

    override fun play() {
        LogUtil.debug("adfurikun", logTag() + " : play")
        // The flag is cleared before show so the new playback's onStart and onComplete are
        // processed.
        isCompleted = false
        interstitialVideo?.show(context)
        setRewardable(true)
    }

    override fun getAdnetworkKey(): String {
        return "6010"
    }

    override fun getAdnetworkName(): String {
        return "AMoAd"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun isEnable(): Boolean {
        // Availability is checked by this key together with the AMoAd video class name.
        return checkAdnetwork("6010", "com.amoad.AMoAdInterstitialVideo")
    }

    override fun destroy() {
        super.destroy()
        // After super.destroy, any showing ad is dismissed and the listener detached, so SDK
        // callbacks no longer reach this worker.
        interstitialVideo?.dismiss(context)
        interstitialVideo?.setListener(null)
        interstitialVideo = null
        listener = null
    }

}
