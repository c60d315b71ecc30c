package jp.quatenex.linemanga.android.ui;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAd;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdLoadListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunNativeAdVideoListener;

/**
 * Holds the one movie ad that the reward screens share, the screen that owns it now and every
 * screen still using it. The ad is destroyed only once the last of them has gone.
 */
public class VideoRewardManager {
    private static final String MOVIE_REWARD_APP_ID = "YOUR_MOVIE_REWARD_APP_ID";
    private static VideoRewardManager instance;

    public AdfurikunMovieNativeAd movieReward;
    public Object owner;
    public final Set<Object> activeOwners = new HashSet<>();

    public static synchronized VideoRewardManager getInstance() {
        if (instance == null) {
            instance = new VideoRewardManager();
        }
        return instance;
    }

    /**
     * Makes the screen the owner of the movie ad (made on first use) and sends the ad's events to
     * the screen's listener: a movie watched to its end is a finished play, and every play ends
     * with a close.
     */
    public final void setOwner(Activity screen, final AdfurikunMovieRewardListener listener) {
        owner = screen;
        activeOwners.add(screen);
        if (movieReward == null) {
            movieReward = new AdfurikunMovieNativeAd(screen, MOVIE_REWARD_APP_ID);
        }
        movieReward.setAdfurikunNativeAdLoadListener(new AdfurikunNativeAdLoadListener() {
            @Override
            public void onNativeAdLoadFinish(AdfurikunMovieNativeAdInfo adInfo, String message) {
                listener.onPrepareSuccess();
            }

            @Override
            public void onNativeAdLoadError(AdfurikunMovieError error, String message) {
                listener.onPrepareFailure(error);
            }
        });
        movieReward.setAdfurikunNativeAdVideoListener(new AdfurikunNativeAdVideoListener() {
            @Override
            public void onNativeAdViewPlayStart(AdfurikunMovieNativeAdInfo adInfo) {
                listener.onStartPlaying(adInfo);
            }

            @Override
            public void onNativeAdViewPlayFinish(AdfurikunMovieNativeAdInfo adInfo, boolean isComplete) {
                if (isComplete) {
                    listener.onFinishedPlaying(adInfo);
                }
                listener.onAdClose(adInfo);
            }

            @Override
            public void onNativeAdViewPlayFail(AdfurikunMovieNativeAdInfo adInfo, AdfurikunMovieError error) {
                listener.onFailedPlaying(adInfo);
                listener.onAdClose(adInfo);
            }
        });
    }

    public final void removeOwner(Object screen) {
        activeOwners.remove(screen);
        if (owner == screen) {
            owner = null;
        }
        if (activeOwners.isEmpty() && movieReward != null) {
            movieReward.onDestroy();
            movieReward = null;
        }
    }
}
