package jp.quatenex.linemanga.android.eventbus;

/**
 * Posted when a book on the shelf has no file to open.
 */
public class NoBookFileFoundEvent {
}
