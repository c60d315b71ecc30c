/*
 * Sends a single launch request on a new background thread, with a User-Agent built from the
 * session and a Cookie header taken from the stored NNB value. When no NNB is stored yet, the NNB
 * cookie returned by the server is saved through ValueStore, so later requests here and in
 * EventCollector's worker can send it. Failures are logged and not retried, and the host depends
 * on the configured phase.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.net.HeaderList;
import jp.quatenex.android.commons.net.SimpleHttpClient;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

final class LCSSender {
    
    private static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;
    
    private LCSSender() {
    }
    
    /**
     * Returns at once; all network work happens on the started thread, which reads the event only
     * for its page type.
     */
    static void sendLCS(final Context context, final Session session, final Event event) {
        new Thread() {
            @Override
            public final void run() {
                final NStatLogObject nstatLog = new NStatLogObject();
                
                nstatLog.lcsRegistered(session);
                
                final String domain = getDomain();
                final String url = makeUrl(domain, event.pageType);
                final String userAgent = makeUserAgent(session);
                // makeCookie() returns null for a missing or empty NNB, which both leaves out the
                // Cookie header and enables saveNNB() after success.
                final String cookie = makeCookie(ValueStore.getNNB(context));
                
                if (AppConfig.isDebug()) {
                    log.verbose("[" + LCSSender.class.getSimpleName() + "] sendLCS() : " +
                            "\n url = " + url +
                            "\n User-Agent = " + userAgent +
                            "\n Cookie = " + cookie);
                }
                
                HeaderList headers = new HeaderList(2);
                headers.add("User-Agent", userAgent);
                if (cookie != null) {
                    headers.add("Cookie", cookie);
                }
                
                SimpleHttpClient httpClient = new SimpleHttpClient(session, false, false);
                try {
                    // The query is carried in the URL itself; null is passed in the parameter
                    // position.
                    httpClient.getAndConsume(url, (List) headers, (NameValuePair) null);
                    
                    // Done only when no cookie was sent, so a stored value is never replaced here.
                    if (cookie == null) {
                        saveNNB(context, httpClient.getCookieStore(), nstatLog);
                    }
                    
                    nstatLog.lcsSended(session);
                } catch (Exception e) {
                    if (AppConfig.isDebug()) {
                        log.info("[" + LCSSender.class.getSimpleName() + "] sendLCS() : failed to send LCS event : " + e);
                    } else {
                        log.warn("[" + LCSSender.class.getSimpleName() + "] sendLCS() : failed to send LCS event.", e);
                    }
                } finally {
                    // Closed on both success and failure.
                    httpClient.close();
                }
            }
        }.start();
    }
    
    private static String getDomain() {
        if (AppConfig.getNstatPhase() == Phase.RELEASE) {
            return "lcs.stats.example";
        } else {
            return "alpha-lcs.stats.example";
        }
    }

    /**
     * Example: "abc" becomes "NNB=abc;", while null or empty gives null.
     */
    private static String makeCookie(String nnb) {
        if (StringUtils.isNotEmpty(nnb)) { 
            return new StringBuilder(64)
            .append("NNB=").append(nnb).append(';')
            .toString();
        } else {
            return null;
        }
    }
    
    private static String makeUrl(String domain, String pageType) {
        return new StringBuilder(64)
                .append("http://").append(domain)
                .append('/').append("m?u=client%3A%2F%2F").append(pageType)
                .append("&EOU")
                .toString();
    }
    
    /**
     * Example: osVer "4.4", deviceName "X1", appId "app" and appVer "2.0" give "nApps (Android
     * 4.4; X1; app; 2.0)".
     */
    private static String makeUserAgent(Session session) {
        return new StringBuilder(64)
            .append("nApps (")
            .append("Android ").append(session.osVer).append("; ")
            .append(session.deviceName).append("; ")
            .append(session.appId).append("; ")
            .append(session.appVer).append(')')
            .toString();
    }
    
    /**
     * Saves the first cookie whose name matches NNB ignoring case, then stops; if none is present,
     * nothing is stored.
     */
    private static void saveNNB(Context context, CookieStore cookieStore, NStatLogObject nstatLog) {
        if (context == null) {
            return;
        }
        
        List<Cookie> cookies = cookieStore.getCookies();
        
        for (Cookie cookie : cookies) {
            if ("NNB".equalsIgnoreCase(cookie.getName())) {
                ValueStore.setNNB(context, cookie.getValue());
                
                if (AppConfig.isDebug()) {
                    log.verbose("[" + LCSSender.class.getSimpleName() + "] saveNNB() : NNB = " + cookie.getValue());
                }
                
                break;
            }
        }
    }
}
