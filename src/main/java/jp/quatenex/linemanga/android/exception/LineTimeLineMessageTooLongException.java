package jp.quatenex.linemanga.android.exception;

/**
 * The message to post on the LINE timeline is too long.
 */
public class LineTimeLineMessageTooLongException extends Exception {
}
