package jp.elvivan.android.sdk;

import android.content.Context;

import jp.elvivan.android.sdk.login.LineAuthManager;

/**
 * Entry point of the LINE SDK. The Application calls initialize once; everything else reaches the
 * SDK through getInstance.
 */
public final class LineSdkContextManager {

    private static LineSdkContextManager instance;

    private final LineAuthManager authManager = new LineAuthManager();

    private LineSdkContextManager() {
    }

    /**
     * Only the first call counts. The SDK keeps its session in memory, so it needs nothing of the
     * context yet.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new LineSdkContextManager();
        }
    }

    public static synchronized LineSdkContextManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("LineSdkContextManager.initialize has not been called");
        }
        return instance;
    }

    public LineAuthManager getAuthManager() {
        return authManager;
    }
}
