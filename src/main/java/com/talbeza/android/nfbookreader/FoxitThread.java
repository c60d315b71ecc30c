package com.talbeza.android.nfbookreader;

import android.os.HandlerThread;

import com.talbeza.android.foxit.Foxit;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.nfbookreader.concurrent.LazyListenableFuture;
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Helper to run tasks on a different thread which is used to call Foxit SDK methods.
 * All methods can be called from any thread.
 * <code>submit()</code> and <code>runOrSubmit()</code> returns a future, which can be used
 * to get results from the task.
 */
public final class FoxitThread {
    /** An interface for tasks consumes Foxit, for <code>runWithFoxit()</code>. */
    public interface FoxitTask<V> {
        V perform() throws FoxitException;
    }

    /**
     * One shared thread, started at class load and never quit. Every Foxit task runs on it, one
     * task at a time.
     */
    private static final HandlerThread handlerThread;
    private static final LooperExecutor executor;

    static {
        handlerThread = new HandlerThread("Foxit");
        handlerThread.start();
        executor = new LooperExecutor(handlerThread.getLooper());
    }

    /**
     * Acquiring and releasing the Foxit instance around each task keeps them paired, even when
     * perform() throws.
     */
    private static <V> V runWithFoxit(FoxitTask<V> task) throws FoxitException {
        Foxit foxit = Foxit.getInstance();
        try {
            return task.perform();
        } finally {
            foxit.release();
        }
    }

    private static <V> Callable<V> toCallable(final FoxitTask<V> task) {
        return new Callable<V>() {
            @Override
            public final V call() throws FoxitException {
                return runWithFoxit(task);
            }
        };
    }

    /**
     * Executes the given runnable on the handler thread.
     * A runnable will be called asynchronously.
     */
    public static void execute(Runnable command) {
        executor.execute(command);
    }

    /**
     * Executes the given task on the handler thread.
     * A task will be called asynchronously
     * @return A future, which can be used to obtain results from the task.
     */
    public static <V> ListenableFuture<V> submit(FoxitTask<V> task) {
        // A null task is rejected at submit time rather than when the executor runs it.
        Preconditions.checkNotNull(task);
        ListenableFutureTask<V> futureTask = ListenableFutureTask.create(toCallable(task));
        executor.execute(futureTask);
        return futureTask;
    }

    /**
     * Gets the result from a future.
     * @return The result of the future.
     * @throws FoxitException if a task has thrown FoxitException.
     */
    public static <V> V getResult(Future<V> future) throws FoxitException {
        try {
            // Blocks until the task finishes. This must not be called on the Foxit thread for a
            // future that is still queued, because the task needs that same thread to run.
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof FoxitException) {
                // Unwraps the cause so callers see the task's own exception. A checked cause other
                // than FoxitException is wrapped in UncheckedExecutionException.
                throw (FoxitException) cause;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new UncheckedExecutionException(cause);
            }
        } catch (InterruptedException e) {
            // current thread should not be interrupted.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the given task directly if the current thread is the handler thread.
     * Otherwise, <code>submit()</code> it and returns a future.
     * A task will be called synchronously for the first case, asynchronously for the latter case.
     * @return A future, which can be used to obtain results from the task.
     */
    public static <V> ListenableFuture<V> runOrSubmit(FoxitTask<V> task) {
        ListenableFutureTask<V> futureTask = ListenableFutureTask.create(toCallable(task));
        // Running inline on the Foxit thread means the task is not queued behind the task that is
        // currently running.
        if (Thread.currentThread().equals(handlerThread)) {
            // Runs synchronously, so the returned future is already done. Exceptions are stored in
            // the future, not thrown here.
            futureTask.run();
        } else {
            executor.execute(futureTask);
        }
        return futureTask;
    }

    /**
     * Returns a lazy listenable future which does not run a task immediately.
     * When the runner future is run, the task is passed to <code>runOrSubmit()</code>.
     */
    public static <V> LazyListenableFuture<V> submitLazy(final FoxitTask<V> task) {
        // runnerFuture is a lazy container to hold a task and resultFuture.
        ListenableFutureTask<ListenableFuture<V>> runnerFuture =
            ListenableFutureTask.create(new Callable<ListenableFuture<V>>() {
                @Override
                public ListenableFuture<V> call() throws Exception {
                    // Runs on whichever thread runs the runner future. On the Foxit thread the
                    // task therefore runs inline.
                    return runOrSubmit(task);
                }
            });
        // The dereferenced future completes with the inner future's result. Nothing runs until
        // runnerFuture itself is run.
        ListenableFuture<V> resultFuture = Futures.transformAsync(runnerFuture, future -> future, MoreExecutors.directExecutor());
        return new LazyListenableFuture<V>(runnerFuture, resultFuture);
    }
}
