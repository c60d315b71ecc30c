/*
 * Delivers error reports to a fixed endpoint without blocking the caller. Every send overload
 * funnels into send(ErrorReportData), which starts a new SenderThread for each report. That thread
 * passes the report's fields as parameters to getAndConsume, logs any failure instead of
 * rethrowing it, and closes its client. As a one-constant enum, INSTANCE is the single entry point
 * and holds no state.
 */
package jp.quatenex.android.commons.util;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.net.NameValuePairList;
import jp.quatenex.android.commons.net.SimpleHttpClient;

/**<PRE>
 * 
 * 리포트를 전송한다.
 * 
 * </PRE>
 * [_commons]
 *   jp.quatenex.android.commons.util
 */
@ThreadSafe
public enum ErrorReportSender {
    
    INSTANCE;
    
    public final void send(String projectId, String report) {
        this.send(projectId, null, null, report);
    }
    
    public final void send(String projectId, Phase phase, String report) {
        this.send(projectId, phase, null, report);
    }
    
    public final void send(String projectId, Phase phase, ErrorReportLevel level, String report) {
        // No context or error is passed here, so reports sent through these overloads carry an
        // empty version and isOOM "n".
        this.send(new ErrorReportData(projectId, phase, level, report));
    }
    
    final void send(ErrorReportData data) {
        // One thread per call means reports go out concurrently, and the caller gets no result or
        // error back.
        new SenderThread(data).start();
    }
    
    static final class SenderThread extends Thread {

        private static final String SERVER_URL = "https://appreport.example/creport.nhn";
        
        private final ErrorReportData data;
        
        private SenderThread(ErrorReportData data) {
            this.data = data;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            PrivateConst.COMMONS_CORE_LOG_OBJECT.verbose("[SenderThread]");
            PrivateConst.COMMONS_CORE_LOG_OBJECT.verbose(data);

            SimpleHttpClient httpClient = new SimpleHttpClient(Constants.NULL_STR, false, true);
            try {
                httpClient.getAndConsume(SERVER_URL, paramList());
            } catch (Exception e) {
                // Debug builds log only the exception's text at info level; otherwise the full
                // exception is logged as a warning.
                if (AppConfig.isDebug()) {
                    PrivateConst.COMMONS_CORE_LOG_OBJECT.info("failed to send a report : " + e);
                } else {
                    PrivateConst.COMMONS_CORE_LOG_OBJECT.warn("failed to send a report.", e);
                }
            } finally {
                httpClient.close();
            }
        }
        
        private NameValuePairList paramList() {
            NameValuePairList nvList = new NameValuePairList(8);
            nvList.add("instanceId", data.projectId);
            // lowerCaseName is read without a null check because ErrorReportData always sets phase
            // and level.
            nvList.add("phase", data.phase.lowerCaseName);
            nvList.add("level", data.level.lowerCaseName);
            nvList.add("version", data.version);
            nvList.add("device", data.device);
            nvList.add("model", data.model);
            nvList.add("is_oom", data.isOOM);
            nvList.add("m", data.report);
            
            return nvList;
        }
        
    }
    
}
