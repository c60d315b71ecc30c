/*
 * Immutable snapshot of device and app identity taken at construction. OS name, model, OS version,
 * build id and locale come from the platform; user id, session id, app id, app version and
 * statistics version come from overridable methods. Subclasses must supply appId() and
 * nstatVersion(). Those and the other protected methods run inside this constructor, before any
 * subclass field initializers, so they can depend only on the context argument.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.annotation.Immutable;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.Base64Utils;

@Immutable
public abstract class Session {
    
    protected static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;
    
    public final String osName;
    
    public final String deviceName;
    
    public final String osVer;
    
    public final String buildId;
    
    public final Locale locale;
    
    public final String userId;
    
    public final String sessionId;
    
    public final String appId;
    
    public final String appVer;
    
    public final int nstatVer;
    
    protected Session(Context context) {
        this.osName = "Android";
        this.deviceName = Build.MODEL;
        this.osVer = Build.VERSION.RELEASE;
        this.buildId = Build.ID;
        // Takes the locale of the resource configuration current at construction; later locale
        // changes do not update it.
        this.locale = context.getResources().getConfiguration().locale;
        
        this.userId = userId(context);
        this.sessionId = sessionId(context);
        this.appId = appId(context);
        this.appVer = appVersion(context);
        this.nstatVer = nstatVersion(context);
    }
    
    protected abstract String appId(Context context);
        
    protected abstract int nstatVersion(Context context);

    @Override
    public String toString() {
        return new StringBuilder(256)
                .append(Session.class.getSimpleName())
                .append("{deviceName=").append(deviceName)
                .append(",osName=").append("Android")
                .append(",osVer=").append(osVer)
                .append(",buildId=").append(buildId)
                .append(",locale=").append(locale)
                .append(",userId=").append(userId)
                .append(",sessionId=").append(sessionId)
                .append(",appId=").append(appId)
                .append(",appVer=").append(appVer)
                .append(",nstatVer=").append(nstatVer)
                .append('}')
                .toString();
    }

    /**
     * Falls back to "1.0" when the package info lookup throws.
     */
    protected String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            log.warn(e);
            return "1.0";
        }
    }
    
    protected String userId(Context context) {
        return ValueStore.getId(context);
    }
    
    protected String sessionId(Context context) {
        // The Base64 encoding of the current milliseconds as decimal text, so two sessions made in
        // the same millisecond get the same id.
        return Base64Utils.encode(String.valueOf(System.currentTimeMillis()));
    }
}
