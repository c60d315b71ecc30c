package jp.quatenex.linemanga.android.eventbus;

/**
 * Posted when a book has been bought in the store.
 */
public class StoreBookPurchaseSuccessEvent {

    public final String bookId;

    public StoreBookPurchaseSuccessEvent(String bookId) {
        this.bookId = bookId;
    }
}
