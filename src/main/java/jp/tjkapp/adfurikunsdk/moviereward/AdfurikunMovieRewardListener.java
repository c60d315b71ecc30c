package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Events of a movie reward: its ad is ready or not, and its playback starts, fails, ends and is
 * closed.
 */
public interface AdfurikunMovieRewardListener {
    void onPrepareSuccess();

    void onPrepareFailure(AdfurikunMovieError error);

    void onStartPlaying(MovieData movieData);

    void onFinishedPlaying(MovieData movieData);

    void onFailedPlaying(MovieData movieData);

    void onAdClose(MovieData movieData);
}
