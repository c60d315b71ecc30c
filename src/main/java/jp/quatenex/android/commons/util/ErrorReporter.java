/*
 * Installs itself as the process-wide default uncaught-exception handler and turns each crash into
 * a report. For an uncaught throwable it builds the report text with its ErrorReportMaker, wraps
 * it in ErrorReportData, lets an optional filter rewrite or drop it, and hands what remains to
 * ErrorReportSender. It then forwards the throwable to the handler that was in place before setup,
 * if there was one. The filter is the only mutable state and can be changed at any time through
 * setFilterAtCurrentReporter.
 */
package jp.quatenex.android.commons.util;

import android.content.Context;

import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.lang.Phase;

/**
 * [_commons]
 *   jp.quatenex.android.commons.util
 */
public final class ErrorReporter implements Thread.UncaughtExceptionHandler {
    
    private final Context context;

    private final String projectId;

    private final Phase phase;

    private final Thread.UncaughtExceptionHandler originalHandler;

    private final ErrorReportMaker reportMaker;
    
    private volatile ErrorReportFilter filter;
    
    /**
     * @param context 에러 리포트 만들 때 사용할 context
     */
    public ErrorReporter(Context context, String projectId) {
        // A null phase makes ErrorReportData tag reports RELEASE, and with no original handler
        // nothing is chained after reporting.
        this(context, projectId, null, null, null);
    }
    
    public ErrorReporter(Context context, String projectId, Phase phase) {
        this(context, projectId, phase, null, null);
    }
    
    public ErrorReporter(
            Context context,
            String projectId,
            Phase phase,
            Thread.UncaughtExceptionHandler originalHandler,
            ErrorReportMaker reportMaker) {

        // context must be non-null, since getApplicationContext is called on it directly.
        this.context = context.getApplicationContext(); // 서비스 context가 들어올 수 있으므로 applicationContext certified.
        this.projectId = projectId;
        this.phase = phase;
        this.originalHandler = originalHandler;

        // A null maker falls back to the shared DefaultErrorReportMaker.
        this.reportMaker = (reportMaker == null) ? DefaultErrorReportMaker.getInstance() : reportMaker;
    }
    
    @Deprecated
    public static String makeReport(Context context, Throwable throwable) {
        return makeReport(context, throwable, null);
    }

    @Deprecated
    public static String makeReport(Context context, Throwable throwable, String message) {
        return DefaultErrorReportMaker.getInstance().makeReport(context, message, throwable);
    }

    /**
     * 현재 지정되어 있는 ErrorReporter 객체에 필터를 지정한다.
     * 
     * @param filter 에러 보고서 전송 전에 동작할 필터.
     */
    public static void setFilterAtCurrentReporter(ErrorReportFilter filter) {
        Thread.UncaughtExceptionHandler handler = null;
        synchronized (ErrorReporter.class) { // thread-safe불필요?
            handler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Does nothing when the current default handler is not an ErrorReporter, for example
        // before setup or after other code has replaced it.
        if (handler instanceof ErrorReporter) {
            ((ErrorReporter)handler).setFilter(filter);
        }
    }
    
    /**
     * 
     * @param context
     * @deprecated {@link #setup(Context, String)} 또는 {@link #setup(Context, String, Phase)}를 이용한다<br>
     *   여기에서는 <code>projectId</code>가 비어있을 경우 기본값을 지정할 방법이 없으므로 deprecate!
     */
    @Deprecated
    public static void setup(Context context) {
        setup(context, null, null);
    }
    
    public static void setup(Context context, String projectId) {
        setup(context, projectId, null);
    }
    
    public static void setup(Context context, String projectId, Phase phase) {
        Thread.UncaughtExceptionHandler originalHandler = null;
        synchronized (ErrorReporter.class) {
            originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // An existing ErrorReporter is not chained, so calling setup twice replaces the first
        // reporter instead of sending each crash twice.
        if (originalHandler instanceof ErrorReporter) {
            originalHandler = null;
        }
        setup(context, projectId, phase, originalHandler, null);
    }
    
    public static void setup(
            Context context,
            String projectId,
            Phase phase,
            Thread.UncaughtExceptionHandler originalHandler,
            ErrorReportMaker reportMaker) {
        
        final ErrorReporter eReporter = new ErrorReporter(
                context, projectId, phase, originalHandler, reportMaker);
        try {
            // Failures while installing the handler are logged, not thrown.
            Thread.setDefaultUncaughtExceptionHandler(eReporter);
        } catch (Exception e) {
            // 뭔가 잘 모를 Exception일 수 있다
            PrivateConst.COMMONS_CORE_LOG_OBJECT.warn("setup failded", e);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // Read once, so a concurrent setFilter cannot change the filter between the null check and
        // the call.
        final ErrorReportFilter filter = this.filter; // 캐싱.
        
        final String report = reportMaker.makeReport(context, null, throwable);
        ErrorReportData data = new ErrorReportData(
            projectId, phase, ErrorReportLevel.WARN, report, throwable, context);

        if (filter != null) {
            // A filter that returns null drops the report entirely.
            data = filter.doFilter(data);
        }
        if (data != null) {
            ErrorReportSender.INSTANCE.send(data);
        }

        // The throwable is forwarded whether or not a report was sent, and sending has only been
        // started on another thread by this point.
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }

    public final void setFilter(ErrorReportFilter filter) {
        this.filter = filter;
    }
    
}
