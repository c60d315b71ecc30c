package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * [_commons]
 *   jp.quatenex.android.commons.nstat
 */
@ThreadSafe
public abstract class TimeoutSession extends Session {
    
    /**
     * This field is read and written only under this instance's lock.
     */
    private long timestamp; // millis
    
    private final long timeout; // millis
    

    protected TimeoutSession(Context context) {
        super(context);
        this.timestamp = System.currentTimeMillis();
        // timeout() runs inside the constructor, before subclass fields are set. An override must
        // therefore not rely on its own instance fields; the constant in SessionFactoryImpl does
        // not.
        this.timeout = timeout();
    }
    
    /* (non-Javadoc)
     * @see jp.quatenex.android.commons.nstat.Session#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(200)
        .append(TimeoutSession.class.getSimpleName())
        .append("{super=")
        .append(super.toString())
        .append(",timestamp=")
        .append(timestamp)
        .append('}')
        ;
        return buf.toString();
    }

    /**
     * 현재 세션이 유지되고 있으면(아직 timeout 되지 않았으면)
     * 세션의 timestamp를 갱신하고 true를
     * 현재 세션이 세션이 유지되고 있지 않으면(이미 timeout되었으면)
     * false를 반환한다.
     */
    protected final synchronized boolean checkAndUpdate() {
        long now = System.currentTimeMillis();
        // The comparison is strict, so an idle time equal to timeout counts as expired. With
        // 1,800,000, an idle time of 1,799,999 ms keeps the session and 1,800,000 does not.
        if ((now - timestamp) < timeout) {
            timestamp = now;
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * 세션의 timestamp를 반환한다.
     */
    public final synchronized long getTimestamp() {
        return timestamp;
    }
    
    /**
     * 이 세션의 타임아웃 시간을 millisecond 단위로 반환한다.
     * 
     * @return 세션 타임아웃 시간.
     */
    protected abstract long timeout();

}
