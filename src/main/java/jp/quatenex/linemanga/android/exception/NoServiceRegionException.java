package jp.quatenex.linemanga.android.exception;

/**
 * The user's region is not serviced.
 */
public class NoServiceRegionException extends Exception {
}
