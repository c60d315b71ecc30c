/*
 * Cancellation flag for tasks: cancel() sets a volatile flag, and checkCanceled() lets the running
 * task stop by throwing CancelException once that flag is set.
 */
package jp.quatenex.toybox.cancel;

import jp.quatenex.toybox.LogFactory;
import jp.quatenex.toybox.system.LogLevel2;
import jp.quatenex.toybox.system.Logger2;

/**
 * 취소 기본 구현
 *
 */
public class CancelableBase implements Cancelable {

    private static final Logger2 logger = LogFactory.getLogger();

    /**
     * volatile, so a cancel from another thread is seen at the worker's next check.
     */
    protected volatile boolean canceled = false;

    @Override
    public void cancel(){
        canceled = true;
    }

    @Override
    public final boolean isCanceled() {
        return canceled;
    }

    protected final void checkCanceled() throws CancelException {
        if (canceled) {
            throwIfCanceled();
        }
    }

    /**
     * Logs with a stack trace at VERBOSE level, then always throws.
     */
    protected final void throwIfCanceled() throws CancelException {
        if (logger.isLoggable(LogLevel2.VERBOSE)) {
            logger.verboseWithStack(getClass().getSimpleName() + " is canceled.");
        }
        throw new CancelException();
    }

}
