/*
 * Writes messages to the Android log under a fixed tag, gated by both a global level and a
 * per-instance level. Each public method checks isLoggable first. print then assembles the text,
 * optionally prefixed by the caller's source location and followed by a stack trace, and hands it
 * to Log.println with the mapped priority. The format variants run MessageFormat before printing.
 */
package jp.quatenex.toybox.system;

import android.util.Log;

import java.text.MessageFormat;

import jp.quatenex.toybox.common.text.StringBuilderPool;

public class Logger2 {
	
    /**
     * Null by default; while it stays null, no instance logs anything.
     */
    protected static volatile LogLevel2 globalLevel;

    protected final String tag; //태그 최대길이 23자

    protected LogLevel2 level;
    
    public Logger2(final String tag) {

        super();
        if (tag == null) {
            throw new NullPointerException("tag is null.");
        }
        // 23 characters is the longest tag accepted.
        if (23 < tag.length()) {
            throw new IllegalArgumentException("tag's length is over 23. : "
                    + tag);
        }

        this.tag = tag;
        // Starts null, so setLevel must be called before this instance logs anything.
        level = null;
    }
    
    
    private static int toAndroidPriority(final LogLevel2 level) {
    	
        switch (level) {
            case DEBUG:
                return Log.DEBUG;
                
            case INFO:
                return Log.INFO;

            case WARN:
                return Log.WARN;

            case ERROR:
                return Log.ERROR;

            case FATAL:
                // FATAL maps to ASSERT; VERBOSE falls through to the default.
                return Log.ASSERT;
        
            default:
                return Log.VERBOSE;
        }
    }
    
    
	public final void debugWithStack(Object message, Throwable t) {
		
		if (isLoggable(LogLevel2.DEBUG)) {
			print(LogLevel2.DEBUG, message, t, true);
		}
	}

	public final void debug(Object message, Throwable t) {
		
		if (isLoggable(LogLevel2.DEBUG)) {
			print(LogLevel2.DEBUG, message, t, false);
		}
	}
	
	
	
	//로그 제한 레벨 설정.
	public final void setLevel(final LogLevel2 level) {
		
		this.level = level;
	}
	
	
    public final boolean isLoggable(final LogLevel2 level) {
    	
    	final int locLevel = level.ordinal();
        // Both thresholds must be set and at or below the requested level. Example: with global
        // DEBUG (ordinal 1) and instance VERBOSE (0), a VERBOSE call (0) fails the global check,
        // so nothing prints.
        return (Logger2.globalLevel != null && Logger2.globalLevel.ordinal() <= locLevel) 
        	&& (this.level != null && this.level.ordinal() <= locLevel);
    }

    public final void verboseFormat(final String fmt, final Object... args) {
    	
        verboseFormatWithThrowable(null, fmt, args);
    }

    public final void verboseFormatWithThrowable(final Throwable e, final String fmt, final Object... args) {
    	
        if (isLoggable(LogLevel2.VERBOSE)) {
            print(LogLevel2.VERBOSE, format(fmt, args), e, false);
        }
    }

    /** 인자 적용.*/
    public static String format(final String fmt, final Object... args) {
    	
        if (fmt == null) {
            return "null";
        }
        if (args == null) {
            return fmt;
        }
        try {
            // A formatting failure returns a marker string containing the pattern instead of
            // throwing to the caller.
            return MessageFormat.format(fmt, args);
        
        } catch (final Exception e) {
            return "*** (formatting fail : " + e.toString() + ") \"" + fmt + "\" ***";
        }
    }

	private String callerLocation() {
		
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack == null) {
			return "";
		}
		final String loggerClassName = getClass().getName();
		StackTraceElement el = null;
		// Skips the first five frames, then takes the first frame whose class differs from this
		// logger's runtime class.
		for (int i = 5; i < stack.length; i++) {
			if (!loggerClassName.equals(stack[i].getClassName())) {
				el = stack[i];
				break;
			}
		}
    
		if (el != null) {
			final StringBuilder sb0 = StringBuilderPool.getInstance().obtain();
			sb0.append('(');
			sb0.append(el.getFileName());
			sb0.append(':');
			sb0.append(el.getLineNumber());
			sb0.append(')');
			sb0.append(" at ");
			sb0.append(el.getClassName());
			sb0.append('.');
			sb0.append(el.getMethodName());
			

			final String message = sb0.toString();
			StringBuilderPool.getInstance().recycle(sb0);

			return message;
      
		} else {
			return "";
		}
	}
	
    /**
     * 로그 메시지를 조립하는 기본 메서드.
     * @param level -- 레벨
     * @param message -- 메시지
     * @param e -- 예외.
     * @param showCaller -- 호출자 표시.
     */
	public final void print(final LogLevel2 level, final Object message, final Throwable e, final boolean showCaller) {
    
		Throwable t = e;
		// A Throwable passed as the message also supplies the stack trace when no separate
		// throwable is given.
		if ((t == null) && ((message instanceof Throwable))) {
			t = (Throwable)message;
		}
		final StringBuilder sb = StringBuilderPool.getInstance().obtain();
		if (showCaller) {
			sb.append(callerLocation());
			sb.append('\n');
		}
		sb.append(message == null ? "null" : message.toString());
		if (t != null) {
			sb.append('\n');
			sb.append(Log.getStackTraceString(t));
		}
    
		final String text = sb.toString();
		StringBuilderPool.getInstance().recycle(sb);
		Log.println(toAndroidPriority(level), tag, text);
	}
	
    public final void verboseWithStack(final Object message) {
    	
        if (isLoggable(LogLevel2.VERBOSE)) {
            // Prints the caller location, not a stack trace, unless the message itself is a
            // Throwable.
            print(LogLevel2.VERBOSE, message, null, true);
        }
    }

    public final void verbose(final Object message) {
    	
        if (isLoggable(LogLevel2.VERBOSE)) {
            print(LogLevel2.VERBOSE, message, null, false);
        }
    }


    public final void warnFormat(final String fmt, final Object... args) {
    	
        if (isLoggable(LogLevel2.WARN)) {
            // Unlike verboseFormat, warnings carry the caller location.
            print(LogLevel2.WARN, format(fmt, args), null, true);
        }
    }
}
