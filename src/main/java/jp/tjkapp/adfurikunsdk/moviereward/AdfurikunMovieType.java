package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * The kinds of movie ad slot.
 */
public class AdfurikunMovieType {

    public enum AdType {
        NATIVE_AD
    }
}
