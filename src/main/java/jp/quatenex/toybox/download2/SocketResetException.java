/*
 * Wraps a socket error whose message showed a connection reset or broken pipe.
 */
package jp.quatenex.toybox.download2;

import java.io.IOException;

public final class SocketResetException extends IOException {

    public SocketResetException(Exception e) {
        super(e);
    }

}
