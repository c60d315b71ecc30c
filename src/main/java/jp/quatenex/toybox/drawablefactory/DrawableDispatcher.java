/*
 * Routes load outcomes to drawables and listeners. Drawables waiting on a holder are stored as
 * weak references in pending, keyed by holder, and each notifier runnable removes that holder's
 * list and calls back the drawables still reachable, plus the per-call or global LoadListener.
 * post runs a runnable inline on the thread that built the dispatcher and queues it on the main
 * looper otherwise. Most notifiers are single shared instances whose fields are set immediately
 * before posting and cleared when they run.
 */
package jp.quatenex.toybox.drawablefactory;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * BitmapHolder를 전달할 알림 객체가 등록되어 있는 weakreference를 전달하는 객체
 * 
 */
public class DrawableDispatcher {

    protected final BitmapCache cacheContext;
    private final Handler handler;
    /**
     * Captured at construction; post compares against it to decide between running inline and
     * posting.
     */
    private final Thread thread;
    /**
     * A plain HashMap with no locking here. addPending is reached from DrawableCache.load under
     * the cache lock, and the notifier runnables remove from it on whichever thread runs them.
     */
    protected HashMap<BitmapHolder, ArrayList<WeakReference<FactoryDrawable>>> pending =
            new HashMap<BitmapHolder, ArrayList<WeakReference<FactoryDrawable>>>();
    protected LoadListener listener;

    public DrawableDispatcher(BitmapCache cacheContext) {
        this.cacheContext = cacheContext;
        this.handler = new Handler(Looper.getMainLooper());
        this.thread = Thread.currentThread();
    }

    public final void setListener(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * A holder may gather several drawables, so its list starts with capacity 4. Weak references
     * let a waiting drawable be collected; a collected one is skipped when notified.
     */
    final void addPending(BitmapHolder entry, FactoryDrawable drawable) {
        ArrayList<WeakReference<FactoryDrawable>> list = pending.get(entry);
        if (list == null) {
            list = new ArrayList<WeakReference<FactoryDrawable>>(4);
            pending.put(entry, list);
        }
        list.add(new WeakReference<FactoryDrawable>(drawable));
    }

    final void clearPending(BitmapHolder entry) {
        post(new ReferenceClearer(entry));
    }

    /**
     * Builds a new notifier on each call, so back-to-back errors do not share fields the way the
     * shared errorNotifier does.
     */
    final void notifyError(BitmapHolder entry) {
        ErrorNotifier notifier = new ErrorNotifier();
        notifier.set(entry, new ByteSource());
        post(notifier);
    }

    final void notifyLoaded(FactoryDrawable d, LoadListener listener) {
        successNotifier.set(d, listener);
        post(successNotifier);
    }

    // Runs on the creating thread directly, otherwise posts to the main looper.
    final void post(Runnable run) {
        if (Thread.currentThread() != thread) {
            handler.post(run);
        } else {
            run.run();
        }
    }

    class ReferenceClearer implements Runnable {

        private BitmapHolder entry;

        public ReferenceClearer(BitmapHolder entry) {
            this.entry = entry;
        }

        @Override
        public void run() {
            // The reference is cleared before use so the runnable keeps no holder alive after
            // running.
            BitmapHolder e = this.entry;
            this.entry = null;
            ArrayList<WeakReference<FactoryDrawable>> list = pending.remove(e);
            if (list != null) {
                for (WeakReference<FactoryDrawable> ref : list) {
                    ref.get();
                }
            }
        }
    }

    class ErrorNotifier implements Runnable {

        private BitmapHolder entry;
        private Exception exception;

        ErrorNotifier() {
            super();
        }

        public final void set(BitmapHolder entry, Exception exception) {
            this.entry = entry;
            this.exception = exception;
        }

        @Override
        public void run() {
            BitmapHolder entry = this.entry;
            Exception exception = this.exception;
            this.entry = null;
            this.exception = null;
            // Each waiting drawable gets onFailed, then the global listener is called once per
            // stored reference, even one whose drawable was collected, with null passed in that
            // case. Exceptions from the global listener are swallowed, but not those from
            // drawables.
            ArrayList<WeakReference<FactoryDrawable>> list = pending.remove(entry);
            if (list != null) {
                for (WeakReference<FactoryDrawable> ref : list) {
                    FactoryDrawable drawable = ref.get();
                    if (drawable != null) {
                        drawable.onFailed(cacheContext, drawable, exception);
                    }
                    if (listener != null) {
                        try {
                            listener.onFailed(cacheContext, drawable, exception);
                        } catch (Exception e) {}
                    }
                }
            }
        }
    }

    final ErrorNotifier errorNotifier = new ErrorNotifier();

    class SuccessNotifier implements Runnable {

        private LoadListener listener;
        private FactoryDrawable entry;

        SuccessNotifier() {
            super();
        }

        public final void set(FactoryDrawable entry, LoadListener listener) {
            this.entry = entry;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Both the per-call and the global listener get onFinished with true. The drawable
            // itself is cleared without being used.
            LoadListener listener = this.listener;
            entry = null;
            this.listener = null;
            if (listener != null) {
                listener.onFinished(cacheContext, true);
            }
            if (DrawableDispatcher.this.listener != null) {
                try {
                    DrawableDispatcher.this.listener.onFinished(cacheContext, true);
                } catch (Exception e) {}
            }
        }
    }

    private final SuccessNotifier successNotifier = new SuccessNotifier();

    /**
     * The loader posts this after a decoded bitmap is stored. Each waiting drawable and the global
     * listener receive onFinished with false, and the holder's pending list is removed.
     */
    class CancelNotifier implements Runnable {

        BitmapHolder entry;

        @Override
        public void run() {
            BitmapHolder entry = this.entry;
            this.entry = null;
            ArrayList<WeakReference<FactoryDrawable>> list = pending.remove(entry);
            if (list != null) {
                for (WeakReference<FactoryDrawable> ref : list) {
                    FactoryDrawable drawable = ref.get();
                    if (drawable != null) {
                        drawable.onFinished(cacheContext, false);
                    }
                    if (listener != null) {
                        try {
                            listener.onFinished(cacheContext, false);
                        } catch (Exception e) {}
                    }
                }
            }
        }
    }

    final CancelNotifier cancelNotifier = new CancelNotifier();

    /**
     * Used by DrawableCache.load when cache access throws. Exceptions from the per-call listener
     * propagate, while those from the global listener are swallowed.
     */
    class LoadFailedNotifier implements Runnable {

        LoadListener listener;
        FactoryDrawable entry;
        Exception exception;

        @Override
        public void run() {
            FactoryDrawable entry = this.entry;
            LoadListener listener = this.listener;
            Exception exception = this.exception;
            this.entry = null;
            this.listener = null;
            this.exception = null;
            if (listener != null) {
                listener.onFailed(cacheContext, entry, exception);
            }
            if (DrawableDispatcher.this.listener != null) {
                try {
                    DrawableDispatcher.this.listener.onFailed(cacheContext, entry, exception);
                } catch (Exception e) {}
            }
        }
    }

    final LoadFailedNotifier failedNotifier = new LoadFailedNotifier();
}
