// Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served; only 2.x is): the members
// that com.linecorp.multimedia calls or implements, by the (minified) names it uses them.
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs one load at a time on its own thread and reports to the callback on a looper. */
public final class Loader {

    public interface Loadable {
        /** Cancels. */
        void b();

        /** Whether it was cancelled. */
        boolean c();

        /** Loads; blocking. */
        void d() throws IOException, InterruptedException;
    }

    public interface Callback {
        /** The load was cancelled. */
        void j_();

        /** The load failed. */
        void a(Loadable loadable, IOException e);

        /** The load completed. */
        void a(Loadable loadable);
    }

    public static final class UnexpectedLoaderException extends IOException {
        public UnexpectedLoaderException(Exception cause) {
            super(cause);
        }
    }

    private final ExecutorService thread;

    public Loader(String name) {
        this.thread = Executors.newSingleThreadExecutor();
    }

    /** Starts a load, reporting on the calling thread's looper. */
    public void a(Loadable loadable, Callback callback) {
        a(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper(), loadable, callback);
    }

    public void a(Looper looper, final Loadable loadable, final Callback callback) {
        final Handler handler = new Handler(looper);
        thread.execute(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    loadable.d();
                } catch (IOException e) {
                    error = e;
                } catch (Exception e) {
                    error = new UnexpectedLoaderException(e);
                }
                final IOException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadable.c()) {
                            callback.j_();
                        } else if (failure != null) {
                            callback.a(loadable, failure);
                        } else {
                            callback.a(loadable);
                        }
                    }
                });
            }
        });
    }

    /** Releases. */
    public void b() {
        thread.shutdownNow();
    }
}
