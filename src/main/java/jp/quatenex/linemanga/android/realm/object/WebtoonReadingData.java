/*
 * Holds one position record in Realm, with a key, page and offset numbers, an update time and a
 * memo, and has no logic of its own. No field carries a primary key annotation, so key is an
 * ordinary column and several rows may share the same key.
 */
package jp.quatenex.linemanga.android.realm.object;

import io.realm.RealmObject;

@Deprecated
public class WebtoonReadingData extends RealmObject {

    private String key;

    private int pageNumber;

    private int offset;

    private long updatedAt;

    private String memo;


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
