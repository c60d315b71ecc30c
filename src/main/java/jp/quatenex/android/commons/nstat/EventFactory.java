/*
 * Creates events that all carry the page type given to the factory, with or without a document id;
 * SimpleEvent is the concrete event type it returns.
 */
package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.ThreadSafe;

@ThreadSafe
public class EventFactory {
    
    private final String pageType;
    
    public EventFactory(String pageType) {
        this.pageType = pageType;
    }
    
    public Event newEvent(String areaCode, String itemCode) {
        return new SimpleEvent(pageType, areaCode, itemCode, null);
    }
    
    public Event newEvent(String areaCode, String itemCode, String docId) {
        return new SimpleEvent(pageType, areaCode, itemCode, docId);
    }
    
    protected static class SimpleEvent extends Event {
        protected SimpleEvent(String pageType, String areaCode, String itemCode, String docId) {
            super(pageType, areaCode, itemCode, docId);
        }

        /**
         * Event calls this only when the constructor's page type argument is null; it returns the
         * inherited pageType field.
         */
        @Override
        protected String pageType() {
            return pageType;
        }
    }
}
