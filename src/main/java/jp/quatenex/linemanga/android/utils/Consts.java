package jp.quatenex.linemanga.android.utils;

/**
 * Kinds of book lists.
 */
public class Consts {

    /**
     * What a book list shows the books of.
     */
    public enum BookListType {
        PRODUCT, AUTHOR, MAGAZINE, HISTORY, INDIES_AUTHOR, PERIODIC_RELATED_BOOK
    }

    /**
     * The tabs and orders of the purchase history.
     */
    public enum BookPurchaseHistoryType {
        DATE, ALPHABETICAL, SEARCH, PERIODIC, NEW_DATE, NEW_ALPHABETICAL, NEW_SERIES, NEW_SEARCH
    }
}
