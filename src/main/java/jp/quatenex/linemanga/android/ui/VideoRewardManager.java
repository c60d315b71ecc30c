package jp.quatenex.linemanga.android.ui;

import java.util.HashSet;
import java.util.Set;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieNativeAd;

/**
 * Holds the one movie ad that the reward screens share, the screen that owns it now and every
 * screen still using it. The ad is destroyed only once the last of them has gone.
 */
public class VideoRewardManager {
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

    public final void removeOwner(Object screen) {
        activeOwners.remove(screen);
        if (owner == screen) {
            owner = null;
        }
    }
}
