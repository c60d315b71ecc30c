package jp.elvivan.android.sdk.login;

import java.util.ArrayList;
import java.util.List;

/**
 * One login attempt: STARTED until the sign-in screen answers, then SUCCESS, CANCELED or FAILED.
 */
public final class LineLoginFuture {

    public enum ProgressOfLogin {
        STARTED, SUCCESS, CANCELED, FAILED
    }

    private ProgressOfLogin progress = ProgressOfLogin.STARTED;

    private final List<LineLoginFutureListener> listeners = new ArrayList<LineLoginFutureListener>();

    public synchronized ProgressOfLogin getProgress() {
        return progress;
    }

    /**
     * A listener added after the end is told at once.
     */
    public void addFutureListener(LineLoginFutureListener listener) {
        synchronized (this) {
            if (progress == ProgressOfLogin.STARTED) {
                listeners.add(listener);
                return;
            }
        }
        listener.onComplete(this);
    }

    /**
     * Ends the login; a second end is ignored.
     */
    void complete(ProgressOfLogin result) {
        List<LineLoginFutureListener> toNotify;
        synchronized (this) {
            if (progress != ProgressOfLogin.STARTED) {
                return;
            }
            progress = result;
            toNotify = new ArrayList<LineLoginFutureListener>(listeners);
            listeners.clear();
        }
        for (LineLoginFutureListener listener : toNotify) {
            listener.onComplete(this);
        }
    }
}
