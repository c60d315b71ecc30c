/*
 * Static entry point that holds the application context, an EventFactory and a SessionFactory, all
 * set together by init(). appStart() and click() build the session and event from these and pass
 * them to EventCollector. Before init() runs, getSession() and newEvent() return null, so those
 * calls end in EventCollector's null checks with only a warning logged.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;

@ThreadSafe
public final class NstatFactory {
    
    /**
     * These fields are volatile, so values set by init() on one thread are seen by callers on
     * other threads. The synchronized block in init() keeps concurrent init() calls apart, but
     * readers access each field without the lock.
     */
    private static volatile Context appContext;
    private static volatile EventFactory eventFactory;
    private static volatile SessionFactory sessionFactory;
    
    private NstatFactory() {}
    
    public static void appStart() {
        EventCollector.appStart(appContext, getSession(), getEventFactory());
    }
    
    public static void click(String areaCode, String itemCode) {
        click(areaCode, itemCode, null);
    }
    
    public static void click(String areaCode, String itemCode, String docId) {
        EventCollector.click(getSession(), newEvent(areaCode, itemCode, docId));
    }
    
    /**
     * Uses one string as both the page type and the app id.
     */
    public static void init(Context context, String pageTypeAndAppId, int nstatVer) throws IllegalArgumentException{
        init(context, pageTypeAndAppId, pageTypeAndAppId, nstatVer);
    }
    
    public static void init(Context context, String pageType, String appId, int nstatVer) throws IllegalArgumentException{
        // A null context, or an empty page type or app id, throws with all four values in the
        // message; nstatVer is not checked.
        if(context == null || StringUtils.isEmpty(pageType) || StringUtils.isEmpty(appId)){
            StringBuilder sb = new StringBuilder(64);
            sb.append("context=").append(context)
                .append(", pageType=").append(pageType)
                .append(", appId=").append(appId)
                .append(", nStatVer=").append(nstatVer);
            
            throw new IllegalArgumentException(sb.toString());
        }
        
        synchronized (NstatFactory.class) {
            appContext = context.getApplicationContext();
            eventFactory = new EventFactory(pageType);
            sessionFactory = new SessionFactoryImpl(appContext, appId, nstatVer);
        }
    }
    
    public static EventFactory getEventFactory() {
        return eventFactory;
    }

    public static Event newEvent(String areaCode, String itemCode) {
        return newEvent(areaCode, itemCode, null);
    }
    
    /**
     * Returns null until init() has set the event factory.
     */
    public static Event newEvent(String areaCode, String itemCode, String docId) {
        if (eventFactory == null) {
            return null;
        }
        return eventFactory.newEvent(areaCode, itemCode, docId);
    }
    
    public static SessionFactory getSessionFactory() {
        return sessionFactory;
    }
    
    public static Session getSession() {
        if (sessionFactory == null) {
            return null;
        }
        return sessionFactory.getSession();
    }
}
