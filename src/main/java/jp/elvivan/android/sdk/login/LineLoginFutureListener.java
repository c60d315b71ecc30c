package jp.elvivan.android.sdk.login;

/**
 * Told once when a login ends, on the thread that ends it.
 */
public interface LineLoginFutureListener {

    void onComplete(LineLoginFuture future);
}
