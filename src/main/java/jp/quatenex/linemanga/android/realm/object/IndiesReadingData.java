/*
 * Realm row keyed by the indies product id. Its accessor pairs appear under several names but read
 * and write the same few fields.
 */
package jp.quatenex.linemanga.android.realm.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model of the reading position in an indies title, one row per indies product: the book,
 * its page, a memo and the read time.
 */
public class IndiesReadingData extends RealmObject {

    @PrimaryKey
    private String indiesProductId;

    private String indiesBookId;

    private int lastReadingPage;

    private long date;

    private String label;

    public String getIndiesProductId() {
        return this.indiesProductId;
    }

    public void setIndiesProductId(String indiesProductId) {
        this.indiesProductId = indiesProductId;
    }

    /**
     * Writes the same primary key field as setIndiesProductId.
     */
    public void setProductId(String productId) {
        this.indiesProductId = productId;
    }

    public String getBookId() {
        return this.indiesBookId;
    }

    public void setBookId(String bookId) {
        this.indiesBookId = bookId;
    }

    /**
     * Page number and read index are two names for lastReadingPage; a value set through one is
     * read back through the other.
     */
    public int getPageNumber() {
        return this.lastReadingPage;
    }

    public void setPageNumber(int pageNumber) {
        this.lastReadingPage = pageNumber;
    }

    public int getReadIndex() {
        return this.lastReadingPage;
    }

    public void setReadIndex(int readIndex) {
        this.lastReadingPage = readIndex;
    }

    /**
     * The updated time is stored in the date field as a long, in whatever unit the caller passes.
     */
    public long getUpdatedAt() {
        return this.date;
    }

    public void setUpdatedAt(long updatedAt) {
        this.date = updatedAt;
    }

    /**
     * The memo is kept in the label field.
     */
    public String getMemo() {
        return this.label;
    }

    public void setMemo(String memo) {
        this.label = memo;
    }
}
