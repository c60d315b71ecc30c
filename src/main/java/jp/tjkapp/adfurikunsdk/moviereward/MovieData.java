package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * What a movie ad's playback events are about, handed to AdfurikunMovieRewardListener.
 */
public class MovieData {
}
