/*
 * An IOException that signals cancellation, so it passes through code that already handles I/O
 * failures.
 */
package jp.quatenex.toybox.cancel;

import java.io.IOException;

/**
 * 작업이 취소되었을 때 던지는 IOException.
 */
public class CancelException extends IOException {

    public CancelException() {
        super();
    }

    public CancelException(Throwable cause) {
        super(cause);
    }

}
