package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Hears how a reward movie ad gets on: prepared or not, started, finished, failed and closed.
 */
public interface AdfurikunMovieRewardListener {
    void onPrepareSuccess();

    void onPrepareFailure(AdfurikunMovieError error);

    void onStartPlaying(MovieData movieData);

    void onFinishedPlaying(MovieData movieData);

    void onFailedPlaying(MovieData movieData);

    void onAdClose(MovieData movieData);
}
