/*
 * Wraps logging for one tag, which is checked at construction. Each level method evaluates a gate:
 * BillingConfig.isDebug() for debug and verbose, and Log.isLoggable with this instance's tag for
 * info, warn, error and fatal. The one-argument forms also read the message when the argument is a
 * Throwable. Shared instances such as ParameterUtil.log let callers log without building their
 * own.
 */
package jp.quatenex.common.android.billing.commons;

import android.util.Log;

import jp.quatenex.common.android.billing.BillingConfig;

/**
 * Android Log wrapper. The methods check the log level but write nothing.
 *
 */
public class BillingLog {
    /**
     * The shared default instance uses this one-character tag.
     */
    public static final String DEFAULT_LOG_TAG = "n";
    public static final BillingLog DEFAULT_LOG_OBJECT = new BillingLog(DEFAULT_LOG_TAG);
    
	protected final String tag;
	
	/**
	 * The 23-character limit matches the tag length limit that Android's Log.isLoggable enforces.
	 * A null tag is rejected at once instead of failing later inside a level check.
	 */
	public BillingLog(String tag) throws NullPointerException, IllegalArgumentException {
		if (null == tag) {
			throw new NullPointerException("tag is null.");
		} else if (23 < tag.length()) {
			throw new IllegalArgumentException("tag's length is over 23. : " + tag);
		}
		this.tag = tag;
	}
	
    protected static final String NULL = "null";

    public void debug(Object message) {
        if (BillingConfig.isDebug() && message instanceof Throwable) {
            ((Throwable) message).getMessage();
        }
    }

    public void debug(Object message, Throwable t) {
        BillingConfig.isDebug();
    }

    public void info(Object message) {
        if (Log.isLoggable(tag, Log.INFO) && message instanceof Throwable) {
            ((Throwable) message).getMessage();
        }
    }

    public void info(Object message, Throwable t) {
        Log.isLoggable(tag, Log.INFO);
    }

    public void verbose(Object message) {
        if (BillingConfig.isDebug() && message instanceof Throwable) {
            ((Throwable) message).getMessage();
        }
    }

    public void verbose(Object message, Throwable t) {
        BillingConfig.isDebug();
    }

    public void warn(Object message) {
        if (Log.isLoggable(tag, Log.WARN) && message instanceof Throwable) {
            ((Throwable) message).getMessage();
        }
    }

    public void warn(Object message, Throwable t) {
    	Log.isLoggable(tag, Log.WARN);
    }
    
    public void error(Object message) {
        if (Log.isLoggable(tag, Log.ERROR) && message instanceof Throwable) {
            ((Throwable) message).getMessage();
        }
    }

    /**
     * fatal uses the same ERROR level, so it is gated exactly like error.
     */
    public void error(Object message, Throwable t) {
    	Log.isLoggable(tag, Log.ERROR);
    }
    
    public void fatal(Object message) {
        if (Log.isLoggable(tag, Log.ERROR) && message instanceof Throwable) {
            ((Throwable) message).getMessage();
        }
    }

    public void fatal(Object message, Throwable t) {
    	Log.isLoggable(tag, Log.ERROR);
    }
}
