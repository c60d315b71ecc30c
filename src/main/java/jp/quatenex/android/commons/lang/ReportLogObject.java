/*
 * Extends LogObject so that each fatal log, besides the parent's output, is sent as a text report
 * through the shared ErrorReportSender. Each report is tagged with the project ID and target phase
 * fixed at construction. makeReport builds the report from the message and, when present, the
 * throwable's stack trace. Both fields are final, so one instance can serve several threads.
 */
package jp.quatenex.android.commons.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.util.ErrorReportSender;

/**
 * ログを所定のレポートサーバに送信するたのBaseobject<br>
 *
 */
@ThreadSafe
public class ReportLogObject extends LogObject {
    protected final String projectId;
    protected final Phase phase;

    /**
     *
     * constructor<br>
     * 
     *
     * @param tag ログタグ
     * @param projectId レポートサーバに渡すプロジェクトID
     */
    public ReportLogObject(final String tag, final String projectId) {
        this(tag, projectId, null);
    }

    /**
     *
     * constructor
     *
     * @param tag ログタグ
     * @param projectId レポートサーバに渡すプロジェクトID
     * @param phase ターゲットphase。nullの場合、すべての環境でレポートが出力される。
     */
    public ReportLogObject(final String tag, final String projectId, final Phase phase) {
        super(tag);
        this.projectId = projectId;
        this.phase = phase;
    }

    /**
     * fatalエラーのログ出力
     */
    @Override
    public void fatal(final Object message) {
        // The parent logs before the report is built and sent, so the local log entry is written
        // even if sending fails.
        super.fatal(message);

        // Crash Log送信
        ErrorReportSender.INSTANCE.send(projectId, phase, makeReport(message, null));
    }

    @Override
    public void fatal(final Object message, final Throwable throwable) {
        super.fatal(message, throwable);

        // Crash Log送信
        ErrorReportSender.INSTANCE.send(projectId, phase, makeReport(message, throwable));
    }

    protected String makeReport(final Object message, final Throwable throwable) {
        StringWriter sw = new StringWriter();
        // Example: message "boom" with no throwable gives "[Message] boom\n"; a null message is
        // written as the word null.
        sw.getBuffer().append("[Message] ").append(message == null ? "null" : message).append('\n');

        // スタックトレースを取得
        if (throwable != null) {
            PrintWriter pw = new PrintWriter(sw);
            // The trace is written into the same StringWriter, so it follows the message line in
            // the returned text.
            throwable.printStackTrace(pw);
        }

        return sw.toString();
    }
}
