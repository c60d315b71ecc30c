package jp.quatenex.linemanga.android.exception;

/**
 * The book or product is no longer distributed.
 */
public class NotDistributeException extends Exception {
}
