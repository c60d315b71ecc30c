package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * A movie reward's playback: the key of the ad network that plays it.
 */
public class MovieRewardData extends MovieData {
    public String adnetworkKey;
}
