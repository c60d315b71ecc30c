/*
 * Single-method callback that receives a result of type T.
 */
package com.talbeza.android.nfbookreader;

public interface ResultCallback<T> {
    void onResult(T result);
}
