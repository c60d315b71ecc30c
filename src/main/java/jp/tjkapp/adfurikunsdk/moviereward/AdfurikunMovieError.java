package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Why a movie ad could not be prepared or played.
 */
public class AdfurikunMovieError {
    public enum MovieErrorType {
        NO_AD,
        NO_NETWORK,
        PLAYER_ITEM_PLAY_FAILURE
    }

    public final MovieErrorType errorType;

    public AdfurikunMovieError(MovieErrorType errorType) {
        this.errorType = errorType;
    }
}
