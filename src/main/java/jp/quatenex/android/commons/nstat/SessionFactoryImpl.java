/*
 * Hands out one shared timed session per factory and replaces it only once it has expired.
 * getSession is synchronized and either reuses the current TimeoutSessionImpl, whose
 * checkAndUpdate also moves its timestamp forward, or builds a new one. The inner class reads the
 * factory's application context, appId and version, so each session reports the settings of the
 * factory that made it.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * [_commons]
 *   jp.quatenex.android.commons.nstat
 */
@ThreadSafe
public class SessionFactoryImpl implements SessionFactory {
    
    public static final int DEFAULT_NSTAT_VER = 1;
    
    /**
     * 1000 * 60 * 30 = 1,800,000 ms. Each successful check resets the timestamp, so this is an
     * idle limit: a call 29 minutes after the last one keeps the session, while a call 31 minutes
     * after gets a new one.
     */
    public static final long TIMEOUT = 1000L * 60 * 30; // 일단 30분으로..
    
    protected final Context context;
    
    protected final String appId;
    
    protected final int nStatVer;
    
    protected volatile TimeoutSession session;
    
    public SessionFactoryImpl(Context context, String appId) {
        this(context, appId, DEFAULT_NSTAT_VER);
    }
    
    public SessionFactoryImpl(Context context, String appId, int nStatVer) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.nStatVer = nStatVer;
    }
    
    /* (non-Javadoc)
     * @see jp.quatenex.android.commons.nstat.SessionFactory#getSession()
     */
    @Override
    public synchronized Session getSession() {
        if (session == null || !(session.checkAndUpdate())) {
            session = new TimeoutSessionImpl();
        }
        return session;
    }
    
    class TimeoutSessionImpl extends TimeoutSession {

        protected TimeoutSessionImpl() {
            super(SessionFactoryImpl.this.context);
        }

        /* (non-Javadoc)
         * @see jp.quatenex.android.commons.nstat.Session#appId(android.content.Context)
         */
        @Override
        protected String appId(Context context) {
            return SessionFactoryImpl.this.appId;
        }

        /* (non-Javadoc)
         * @see jp.quatenex.android.commons.nstat.Session#nstatVersion(android.content.Context)
         */
        @Override
        protected int nstatVersion(Context context) {
            return SessionFactoryImpl.this.nStatVer;
        }

        /* (non-Javadoc)
         * @see jp.quatenex.android.commons.nstat.TimeoutSession#timeout()
         */
        @Override
        protected long timeout() {
            // Returns a static constant because TimeoutSession calls timeout() from its own
            // constructor, before this inner object is fully set up.
            return TIMEOUT;
        }
        
    }

}
