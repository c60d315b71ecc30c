/*
 * Realm row keyed by product id. Its accessors reach the same fields under several names, so code
 * using one name reads what code using another wrote.
 */
package jp.quatenex.linemanga.android.realm.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model of the reading position in a periodic title, one row per product: the book, its
 * page, the position within the page (scroll), a memo and the read time.
 */
public class PeriodicReadingData extends RealmObject {

    @PrimaryKey
    private String productId;

    private String bookId;

    private int lastReadingPage;

    private long date;

    private String label;

    /**
     * Read and written only through getLastReadAt and setLastReadAt.
     */
    private long lastCharacterIndex;

    private int lastReadingPagePosition;

    public String getProductId() {
        return this.productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getBookId() {
        return this.bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * getPageNumber, getPageIndex and getPage, and their setters, all use lastReadingPage; e.g.
     * setPage(5) makes getPageNumber return 5.
     */
    public int getPageNumber() {
        return this.lastReadingPage;
    }

    public void setPageNumber(int pageNumber) {
        this.lastReadingPage = pageNumber;
    }

    public int getPageIndex() {
        return this.lastReadingPage;
    }

    public void setPageIndex(int pageIndex) {
        this.lastReadingPage = pageIndex;
    }

    public int getPage() {
        return this.lastReadingPage;
    }

    public void setPage(int page) {
        this.lastReadingPage = page;
    }

    /**
     * setUpdatedAt, setReadTime, setReadAt and setTimestamp all write date, which this getter
     * returns; the last call wins.
     */
    public long getUpdatedAt() {
        return this.date;
    }

    public void setUpdatedAt(long updatedAt) {
        this.date = updatedAt;
    }

    public void setReadTime(long readTime) {
        this.date = readTime;
    }

    public void setReadAt(long readAt) {
        this.date = readAt;
    }

    public void setTimestamp(long timestamp) {
        this.date = timestamp;
    }

    public String getMemo() {
        return this.label;
    }

    public void setMemo(String memo) {
        this.label = memo;
    }

    /**
     * Returns lastCharacterIndex, not date, so setUpdatedAt and its aliases do not change it.
     */
    public long getLastReadAt() {
        return this.lastCharacterIndex;
    }

    public void setLastReadAt(long lastReadAt) {
        this.lastCharacterIndex = lastReadAt;
    }

    public int getLastReadingPagePosition() {
        return this.lastReadingPagePosition;
    }

    public void setLastReadingPagePosition(int lastReadingPagePosition) {
        this.lastReadingPagePosition = lastReadingPagePosition;
    }

    /**
     * The scroll position and lastReadingPagePosition are the same field.
     */
    public int getScrollY() {
        return this.lastReadingPagePosition;
    }

    public void setScrollY(int scrollY) {
        this.lastReadingPagePosition = scrollY;
    }
}
