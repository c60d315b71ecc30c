/*
 * Adapts Facebook Audience Network to the worker lifecycle, using a rewarded video ad when
 * isRewarded() is true and an interstitial otherwise. initWorker records the placement id and
 * applies SDK-wide settings. preload then builds a fresh ad object with a listener, which stores
 * the object once it loads. isPrepared and play act on that stored object, and destroy releases
 * both. The isCompleted flag gates the impression and completion callbacks and is reset by play.
 * The isLoadingAd flag stops a second load while one is in flight.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.S2SRewardedVideoAdListener

class AdnetworkWorker_6016 : AdnetworkWorker() {

    private lateinit var activity: Activity
    private var placementId: String? = null

    internal var rewardedVideoAd: RewardedVideoAd? = null
    internal var interstitialAd: InterstitialAd? = null

    override fun initWorker() {
        // The activity is captured before the placement check, so it is set even when setup stops
        // early.
        activity = AdfurikunSdk.getInstance().currentActivity
        val placementId = params.getString("placement_id")
        // On a missing id the placementId field stays null, which makes preload return
        // immediately.
        if (placementId.isNullOrEmpty()) {
            LogUtil.debug_e("adfurikun", logTag() + "initWorker - placement_id is null or empty. can not init.")
            return
        }
        this.placementId = placementId
        // Both autoplay settings are turned on through static AdSettings calls before any ad is
        // built.
        AdSettings.setVideoAutoplay(true)
        AdSettings.setVideoAutoplayOnMobile(true)

        // When the SDK reports test mode, it is given a fixed test ad type and the hash from
        // TestModeInfo is registered as a test device.
        if (AdSettings.isTestMode(activity.applicationContext)) {
            AdSettings.setTestAdType(AdSettings.TestAdType.VIDEO_HD_16_9_46S_APP_INSTALL)
            AdSettings.addTestDevice(TestModeInfo.getFanHash())
        }
    }

    override fun isEnable() : Boolean {
        return checkAdnetwork("6016", "com.facebook.ads.AdSettings")
    }

    override fun preload() {
        // The local val is captured by the listeners below, so onAdLoaded compares against the id
        // as it was when preload ran.
        val placementId = placementId ?: return
        if (isRewarded()) {
            // Every preload builds a new ad object; the field is replaced only once that object
            // reports a successful load.
            val rewardedVideoAd = RewardedVideoAd(activity.applicationContext, placementId)
            rewardedVideoAd.setAdListener(object : S2SRewardedVideoAdListener {
                override fun onLoggingImpression(ad: Ad?) {
                    // isCompleted is set only in onRewardedVideoCompleted, so impressions after
                    // completion are ignored until play resets it.
                    if (!isCompleted) {
                        LogUtil.debug("adfurikun", logTag() + " : Listener.onLoggingImpression")
                        onImpression()
                        onPlayStart()
                    }
                }

                override fun onRewardedVideoCompleted() {
                    if (!isCompleted) {
                        LogUtil.debug("adfurikun", logTag() + " : Listener.onRewardedVideoCompleted")
                        // 動画再生終了時のロジック、報酬の付与など
                        setRewardable(false)
                        onPlayEnded()
                        onPlayComplete()
                        isCompleted = true
                    }
                }

                override fun onRewardedVideoClosed() {
                    LogUtil.debug("adfurikun", logTag() + " : Listener.onRewardedVideoClosed")
                    onPlayClose()
                    onPlayFinish()
                }

                override fun onError(ad: Ad?, adError: AdError?) {
                    // The in-flight flag is cleared even when the worker is destroyed, but the
                    // error is reported only while it is alive. A null adError is reported as code
                    // 0 with no message.
                    isLoadingAd = false
                    if (!isDestroyed()) {
                        var code = 0
                        var msg = ""
                        if (adError != null) {
                            code = adError.errorCode
                            msg = adError.errorMessage
                        }
                        // Ad error callback
                        LogUtil.debug("adfurikun", logTag() + " : Listener.onError " + code + " " + msg)
                        onError(code, msg)
                        onPlayFinish()
                    }
                }

                override fun onAdLoaded(ad: Ad?) {
                    isLoadingAd = false
                    // Ad loaded callback
                    ad?.let {
                        // Only an ad for this placement is kept. Example: a second preload loads
                        // object B while A is stored; A is destroyed and B becomes the stored ad.
                        // An ad for another placement is reported as a load failure instead.
                        if (it.placementId == placementId) {
                            this@AdnetworkWorker_6016.rewardedVideoAd?.let { old -> if (old !== it) old.destroy() }
                            this@AdnetworkWorker_6016.rewardedVideoAd = it as RewardedVideoAd
                            onLoadSuccess()
                        } else {
                            LogUtil.debug_e("adfurikun", logTag() + " : Listener.onAdLoaded placementId unmatched")
                            onLoadFailure()
                        }
                    }
                    LogUtil.debug("adfurikun", logTag() + " : Listener.onAdLoaded placementId=" + placementId)
                }

                override fun onAdClicked(ad: Ad?) {
                    // Ad clicked callback
                    LogUtil.debug("adfurikun", logTag() + " : Listener.onAdClicked placementId=" + placementId)
                }

                override fun onRewardServerSuccess() {
                    // [Server to Server] Reward Server Success
                    LogUtil.debug("adfurikun", logTag() + " : [Server to Server] Listener.onRewardServerSuccess placementId=" + placementId)
                }

                override fun onRewardServerFailed() {
                    // [Server to Server] Reward Server Failed
                    LogUtil.debug("adfurikun", logTag() + " : [Server to Server] Listener.onRewardServerFailed placementId=" + placementId)
                }
            })
            // The check is made on the newly built object together with the shared isLoadingAd
            // flag. A preload during an in-flight load therefore builds an object but does not
            // load it.
            if (!rewardedVideoAd.isAdLoaded && !isLoadingAd) {
                isLoadingAd = true
                rewardedVideoAd.loadAd()
            }
        } else {
            val interstitialAd = InterstitialAd(activity.applicationContext, placementId)
            interstitialAd.setAdListener(object : InterstitialAdListener {

                override fun onLoggingImpression(ad: Ad?) {
                    if (!isCompleted) {
                        LogUtil.debug("adfurikun", logTag() + " : Listener.onLoggingImpression")
                        onImpression()
                        onPlayStart()
                        // Unlike the rewarded path, the interstitial marks itself complete at the
                        // impression, so later impressions are ignored until play.
                        isCompleted = true
                    }
                }

                override fun onInterstitialDisplayed(ad: Ad?) {
                    // Interstitial ad displayed callback
                    LogUtil.debug("adfurikun", logTag() + " : Listener.onInterstitialDisplayed")
                }

                override fun onInterstitialDismissed(ad: Ad?) {
                    // Interstitial dismissed callback
                    LogUtil.debug("adfurikun", logTag() + " : Listener.onInterstitialDismissed")
                    // An interstitial has no separate completion callback, so end, complete, close
                    // and finish are all reported together at dismissal.
                    onPlayEnded()
                    onPlayComplete()
                    onPlayClose()
                    onPlayFinish()
                }

                override fun onError(ad: Ad?, adError: AdError?) {
                    isLoadingAd = false
                    if (!isDestroyed()) {
                        var code = 0
                        var msg = ""
                        if (adError != null) {
                            code = adError.errorCode
                            msg = adError.errorMessage
                        }
                        // Ad error callback
                        LogUtil.debug("adfurikun", logTag() + " : Listener.onError " + code + " " + msg)
                        onError(code, msg)
                        onPlayFinish()
                    }
                }

                override fun onAdLoaded(ad: Ad?) {
                    isLoadingAd = false
                    // Ad loaded callback
                    ad?.let {
                        // This applies the same placement match and replacement of the previous
                        // object as the rewarded listener.
                        if (it.placementId == placementId) {
                            this@AdnetworkWorker_6016.interstitialAd?.let { old -> if (old !== it) old.destroy() }
                            this@AdnetworkWorker_6016.interstitialAd = it as InterstitialAd
                            onLoadSuccess()
                        } else {
                            LogUtil.debug_e("adfurikun", logTag() + " : Listener.onAdLoaded placementId unmatched")
                            onLoadFailure()
                        }
                    }
                    LogUtil.debug("adfurikun", logTag() + " : Listener.onAdLoaded placementId=" + placementId)
                }

                override fun onAdClicked(ad: Ad?) {
                    // Ad clicked callback
                    LogUtil.debug("adfurikun", logTag() + " : Listener.onAdClicked placementId=" + placementId)
                }
            })

            if (!interstitialAd.isAdLoaded && !isLoadingAd) {
                isLoadingAd = true
                interstitialAd.loadAd()
            }
        }
    }

    override fun isPrepared() : Boolean {
        // The check is made on whichever stored object matches isRewarded(). It is ready only if
        // that object is loaded, not invalidated, and isDestroyed() is false. A missing object
        // gives false.
        val result = if (isRewarded()) {
            rewardedVideoAd?.run {
                isAdLoaded && !isAdInvalidated && !isDestroyed()
            } ?: false
        } else {
            interstitialAd?.run {
                isAdLoaded && !isAdInvalidated && !isDestroyed()
            } ?: false
        }

        LogUtil.debug("adfurikun", logTag() + ": try isPrepared: " + result)
        return result
    }

    override fun play() {
        LogUtil.debug("adfurikun", logTag() + " : play")
        // isCompleted is reset so the listener handles the new playback's callbacks.
        // setRewardable(true) follows show even if no object is stored.
        isCompleted = false
        if (isRewarded()) {
            rewardedVideoAd?.show()
        } else {
            interstitialAd?.show()
        }
        setRewardable(true)
    }

    override fun getAdnetworkKey(): String {
        return "6016"
    }

    override fun getAdnetworkName(): String {
        return "Facebook Audience Networks"
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun destroy() {
        // Both ad objects are destroyed and nulled, so afterwards isPrepared returns false and
        // play shows nothing.
        rewardedVideoAd?.run {
            destroy()
            rewardedVideoAd = null
        }
        interstitialAd?.run {
            destroy()
            interstitialAd = null
        }
    }

}
