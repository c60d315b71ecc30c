package jp.quatenex.android.commons.util;

/**
 * 에러 리포트의 레벨.
 */
public enum ErrorReportLevel {
    WARN
}
