/*
 * Log severities in ascending order; Logger2 compares them by ordinal.
 */
package jp.quatenex.toybox.system;

public enum LogLevel2 {
	
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
