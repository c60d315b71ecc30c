/*
 * Immutable base record of one statistics event: a page type, area and item codes, an optional
 * document id, and the creation time in whole seconds. The full constructor calls the subclass's
 * pageType() only when the page type argument is null. The two-argument constructor always passes
 * null for the page type, and both shorter constructors pass null for docId.
 */
package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.Immutable;

@Immutable
public abstract class Event {
    public final String pageType;
    
    public final String areaCode;
    
    public final String itemCode;
    
    /** Doc Id */
    public final String docId;
    
    /** seconds elapsed since January 1, 1970 UTC */
    public final long utcTimestamp;
    
    protected Event(String areaCode, String itemCode) {
        this(null, areaCode, itemCode, null);
    }

    protected Event(String pageType, String areaCode, String itemCode) {
        this(pageType, areaCode, itemCode, null);
    }

    protected Event(String pageType, String areaCode, String itemCode, String docId) {
        this.pageType = pageType == null ? pageType() : pageType;
        this.areaCode = areaCode;
        this.itemCode = itemCode;
        this.docId = docId;
        // Set once, at construction, so the timestamp marks when the event object was made, not
        // when it is sent.
        this.utcTimestamp = utcTimestamp();
    }

    protected abstract String pageType();

    @Override
    public String toString() {
        return new StringBuilder(100)
                .append(Event.class.getSimpleName())
                .append("{pageType=").append(pageType)
                .append(",areaCode=").append(areaCode)
                .append(",itemCode=").append(itemCode)
                .append(",docId=").append(docId)
                .append(",utcTimestamp=").append(utcTimestamp)
                .append('}')
                .toString();
    }

    private long utcTimestamp() {
        // Integer division drops the millisecond part; for example, 1500999 ms becomes 1500 s.
        return System.currentTimeMillis() / 1000;
    }

}
