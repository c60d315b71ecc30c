package jp.elvivan.android.sdk.login;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import jp.elvivan.android.sdk.model.AccessToken;

/**
 * Signs the user in to LINE and keeps the access token of this session. Both logins open LINE's
 * sign-in screen (the LINE app or LINE's web login), which answers through onLoginResult.
 */
public final class LineAuthManager {

    /** The action that LINE's sign-in screen handles. */
    public static final String ACTION_LOGIN = "jp.quatenex.line.android.intent.action.LOGIN";

    private AccessToken accessToken;

    private LineLoginFuture pendingLogin;

    public synchronized AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * Forgets the token of this session.
     */
    public Future<Void> logout() {
        FutureTask<Void> done = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                synchronized (LineAuthManager.this) {
                    accessToken = null;
                }
            }
        }, null);
        done.run();
        return done;
    }

    public LineLoginFuture loginWithLineApp(Activity activity) {
        return startLogin(activity);
    }

    public LineLoginFuture loginWithWeb(Activity activity) {
        return startLogin(activity);
    }

    /**
     * A login still open is cancelled by the new one.
     */
    private LineLoginFuture startLogin(Activity activity) {
        LineLoginFuture previous;
        LineLoginFuture future = new LineLoginFuture();
        synchronized (this) {
            previous = pendingLogin;
            pendingLogin = future;
        }
        if (previous != null) {
            previous.complete(LineLoginFuture.ProgressOfLogin.CANCELED);
        }
        activity.startActivity(new Intent(ACTION_LOGIN));
        return future;
    }

    /**
     * The sign-in screen's answer: a token on success, or null with the error that stopped it, or
     * null with no error when the user cancelled.
     */
    public void onLoginResult(AccessToken token, Exception error) {
        LineLoginFuture future;
        synchronized (this) {
            future = pendingLogin;
            pendingLogin = null;
            if (token != null) {
                accessToken = token;
            }
        }
        if (future == null) {
            return;
        }
        if (token != null) {
            future.complete(LineLoginFuture.ProgressOfLogin.SUCCESS);
        } else {
            future.complete(error == null ? LineLoginFuture.ProgressOfLogin.CANCELED : LineLoginFuture.ProgressOfLogin.FAILED);
        }
    }
}
