package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The movie ad of a reward playback.
 */
public class MovieRewardData extends MovieData {
}
