package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The movie ad that a playback event is about, with the key of the ad network that served it.
 */
public class MovieData {
    public String adnetworkKey;
}
