/*
 * Checked error for EPUB parsing failures. The constructors are package-private, so only this
 * package can raise it.
 */
package jp.quatenex.linemanga.android.epub;

public class EpubException extends Exception {
    EpubException(String detailMessage) {
        super(detailMessage);
    }

    EpubException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
