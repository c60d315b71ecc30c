/*
 * FutureCallback base that subclasses complete by supplying onSuccess. Cancellation is ignored, an
 * Error is rethrown wrapped in ExecutionError, and any other failure is rethrown in
 * UncheckedExecutionException.
 */
package com.talbeza.android.nfbookreader.concurrent;

import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.CancellationException;

public abstract class SuccessCallback <V> implements FutureCallback<V> {
    @Override
    public void onFailure(Throwable t) {
        if (t instanceof CancellationException)
            return;
        if (t instanceof Error)
            throw new ExecutionError("Unexpected failure", (Error)t);
        throw new UncheckedExecutionException("Unexpected failure", t);
    }
}
