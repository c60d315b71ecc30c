/*
 * Connects Adfurikun movie reward ads to an activity and turns a watched video into a server
 * reward request. initMovieReward gives a new listener to the shared VideoRewardManager and makes
 * this activity its owner. The lifecycle overrides forward to the manager's movieReward. When the
 * listener decides a video counts as watched, it sends movieRewardComplete with contentId and
 * productId, guarded by rewardPending. MovieRewardCompleteCallback handles the result and calls
 * onRewardGranted on success.
 */
package jp.quatenex.linemanga.android;

import android.text.TextUtils;

import java.util.Date;

import jp.quatenex.linemanga.android.api.TimeShorteningApi;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.ui.VideoRewardManager;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

public abstract class BaseVideoRewardActivity extends BaseFragmentActivity {

    // 動画広告のステータス管理
    VideoRewardManager videoRewardManager;

    /**
     * Empty hook that MovieRewardCompleteCallback calls after the server accepts the reward.
     */
    protected void onRewardGranted() {
    }

    /**
     * Each call builds a new listener and replaces the manager's owner. Because lastAdNetworkKey
     * and playbackFinished live inside the listener, they start empty after each call.
     */
    public final synchronized void initMovieReward() {

        videoRewardManager = VideoRewardManager.getInstance();

        AdfurikunMovieRewardListener listener = new AdfurikunMovieRewardListener() {

            public void onPrepareFailure(AdfurikunMovieError error) {
            }

            public void onPrepareSuccess() {
                // MovieRewardの広告準備完了
                DebugLog.log("moviereward prepare success : " + new Date().toString());
            }

            // Shows a not-ready message whose only button is the cancel button, labelled OK.
            public void onFailedPlaying(MovieData movieData) {
                AppConfig.getVersionCode();
                new CommonDialog.DialogBuilder(BaseVideoRewardActivity.this)
                        .setMessageText(getString(jp.linebd.lbdmanga.R.string.shorten_charge_popup_movie_not_ready))
                        .hideOkButton().setCancelText(getString(jp.linebd.lbdmanga.R.string.lm_ok)).show(getSupportFragmentManager());
            }

            // The two fields below carry state from one playback's start to its finish and close
            // callbacks.
            private String lastAdNetworkKey;
            private boolean playbackFinished;

            public void onStartPlaying(MovieData movieData) {
                // MovieRewardの再生開始した時に呼ばれる
                MovieRewardData moviereward = (MovieRewardData) movieData;
                AppConfig.getVersionCode();
                if (moviereward != null) {
                    // The key is recorded only when the start data is non-null; a playback that
                    // started with null data never sends a reward on finish.
                    lastAdNetworkKey = moviereward.adnetworkKey;
                }
                playbackFinished = false;

            }

            public void onFinishedPlaying(MovieData movieData) {
                // MovieRewardの再生完了した時に呼ばれる
                MovieRewardData moviereward = (MovieRewardData) movieData;
                playbackFinished = true;
                // Ads whose network key is "6008" are rewarded on close instead. Key "1001": start
                // records it and finish sends the request. Key "6008": finish only sets
                // playbackFinished, then onAdClose sends the request.
                if (!TextUtils.isEmpty(lastAdNetworkKey)
                        && (moviereward == null || !"6008".equals(moviereward.adnetworkKey))) {
                    if (!isFinishing()) {
                        // Proceeds when there is no manager or its owner's hashCode equals this
                        // activity's, with a null owner counted as 0. If another activity has
                        // taken ownership, no request is sent.
                        if (videoRewardManager == null || (videoRewardManager.owner == null ? 0 : videoRewardManager.owner.hashCode()) == BaseVideoRewardActivity.this.hashCode()) {
                            if (!rewardPending) {
                                // Set before enqueueing and cleared only by
                                // MovieRewardCompleteCallback, so a second finish or close event
                                // during the request sends nothing.
                                rewardPending = true;
                                timeShorteningApi.movieRewardComplete(contentId, productId).enqueue(
                                        new MovieRewardCompleteCallback(BaseVideoRewardActivity.this));
                            }
                        }
                    }

                    // Cleared so a repeated finish event without a new start cannot send again.
                    lastAdNetworkKey = null;
                }
            }

            public void onAdClose(MovieData movieData) {
                // MovieRewardを閉じた時に呼ばれる
                MovieRewardData moviereward = (MovieRewardData) movieData;
                if (playbackFinished && moviereward != null && "6008".equals(moviereward.adnetworkKey)) {
                    if (!isFinishing()) {
                        if (videoRewardManager == null || (videoRewardManager.owner == null ? 0 : videoRewardManager.owner.hashCode()) == BaseVideoRewardActivity.this.hashCode()) {
                            if (!rewardPending) {
                                rewardPending = true;
                                timeShorteningApi.movieRewardComplete(contentId, productId).enqueue(
                                        new MovieRewardCompleteCallback(BaseVideoRewardActivity.this));
                            }
                        }
                    }

                }
                // Reset on every close, whether or not a reward was sent, so the next ad starts
                // clean.
                playbackFinished = false;
                lastAdNetworkKey = null;
            }
        };
        videoRewardManager.setOwner(this, listener);
        AppConfig.isFeatureEnabled();
    }


    TimeShorteningApi timeShorteningApi = LineManga.createApi(TimeShorteningApi.class);
    boolean rewardPending;
    /**
     * Sent as-is with the reward request, so a subclass must set both before the video ends.
     */
    String contentId;
    String productId;

    @Override
    public void onStart() {
        super.onStart();
        if (videoRewardManager != null) {
            if (videoRewardManager.movieReward != null) {
                videoRewardManager.movieReward.onStart();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoRewardManager != null) {
            if (videoRewardManager.movieReward != null) {
                videoRewardManager.movieReward.onResume();

                // Loading on each resume prepares the next ad.
                videoRewardManager.movieReward.load();
            }
        }
    }

    @Override
    public void onPause() {

        // Forwarded before super.onPause, so the ad pauses before the base class records the
        // pause.
        if (videoRewardManager != null) {
            if (videoRewardManager.movieReward != null) {
                videoRewardManager.movieReward.onPause();
            }
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (videoRewardManager != null) {
            if (videoRewardManager.movieReward != null) {
                videoRewardManager.movieReward.onStop();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (videoRewardManager != null) {
            if (videoRewardManager.movieReward != null) {
                // Ownership is released only when movieReward exists.
                videoRewardManager.removeOwner(this);
            }
        }

        super.onDestroy();
    }


}
