/*
 * Runs decodes on an executor, one LoadTask per BitmapHolder, tracked in tasks. A task may wait
 * while paused and sleep for delayMs. When a memory cache exists it first decodes bounds and
 * pushes the size into the cache with updateSize. It then decodes the full bitmap through a
 * BitmapDecoder or a BitmapSource, whichever constructor supplied one. The outcome is handed to
 * the main looper, where the task drops itself from tasks, stores the bitmap through the cache or
 * directly on the holder, and posts the matching dispatcher notifier. Cancellation sets a flag
 * that is checked before each stage and again on the main thread.
 */
package jp.quatenex.toybox.drawablefactory;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import jp.quatenex.toybox.drawablefactory.util.Size;

import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class DrawableLoader {

    protected final BitmapCache cacheContext;
    protected final BitmapDecoder decoder;
    protected final BitmapSource source;
    protected final Handler handler;
    /**
     * When set, a starting task waits on its own Thread object's monitor before decoding.
     */
    protected boolean paused = false;
    protected long delayMs = 0;
    /**
     * Insertion order is kept. Guarded by the loader's monitor: submit, cancel and cancelAll are
     * synchronized, and the main-thread step locks DrawableLoader.this before removing.
     */
    protected LinkedHashMap<BitmapHolder, LoadTask> tasks = new LinkedHashMap<BitmapHolder, LoadTask>();
    private final ExecutorService executor;

    /**
     * Exactly one of decoder and source is non-null, which is how decode picks the decode path.
     */
    DrawableLoader(BitmapCache cacheContext, BitmapDecoder decoder, ExecutorService executor) {
        this.cacheContext = cacheContext;
        this.decoder = decoder;
        this.source = null;
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = executor;
    }

    DrawableLoader(BitmapCache cacheContext, BitmapSource source, ExecutorService executor) {
        this.cacheContext = cacheContext;
        this.decoder = null;
        this.source = source;
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = executor;
    }

    /**
     * A second submit for a holder that still has a task is ignored. The future is recorded only
     * after executor.submit, so a task can start before it knows its future; cancel tolerates a
     * null future.
     */
    final synchronized void submit(Context context, String key, Object source, BitmapHolder entry, boolean keepInCache)
            throws Exception {

        LoadTask current = tasks.get(entry);
        if (current != null) {
            return;
        }

        LoadTask task = new LoadTask(context, key, source, entry, null, keepInCache);
        task.setFuture(executor.submit(task));
        tasks.put(entry, task);
    }

    /**
     * Passes false so the cache entry stays, since this is reached from the cache's own removal
     * hook. A false return makes that hook send an error to waiting drawables.
     */
    final synchronized boolean cancel(BitmapHolder entry) {
        LoadTask pending = tasks.remove(entry);
        if (pending != null) {
            pending.cancel(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every task is also removed from the memory cache. Shutting down the executor makes any later
     * submit throw RejectedExecutionException from the executor.
     */
    final synchronized void cancelAll() {
        for (LoadTask pending : tasks.values()) {
            pending.cancel(true);
        }
        tasks.clear();
        executor.shutdown();
    }

    class LoadTask implements Callable<Void> {

        private Context context;
        protected String key;
        private Object source;
        protected BitmapHolder entry;
        private DecodeOptions options;
        /**
         * Receives the keepInCache argument and alone decides whether recycleResult recycles.
         */
        private boolean mutable;
        private Future<Void> future;
        protected boolean cancelled = false;
        protected BitmapData result;
        protected Exception error;
        private Thread thread;

        public LoadTask(
                Context context,
                String key,
                Object source,
                BitmapHolder entry,
                DecodeOptions options,
                boolean keepInCache) {
            this.context = context;
            this.key = key;
            this.source = source;
            this.entry = entry;
            this.mutable = keepInCache;
            this.options = new DecodeOptions();
            // Older platforms decode as RGB_565 instead of the default config.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                this.options.config = PixelFormat.RGB_565;
            }
            this.options.keepInCache = keepInCache;
        }

        @Override
        public Void call() throws Exception {
            return decode();
        }

        public final synchronized void setFuture(Future<Void> future) {
            this.future = future;
        }

        /**
         * Runs once per task under the task's lock. Cancelling the future does not interrupt it,
         * so a running decode is stopped through the decoder key, the platform options and the
         * native flag instead. The result is recycled, and the holder is optionally removed from
         * the cache.
         */
        public final synchronized void cancel(boolean removeFromCache) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            if (decoder != null) {
                decoder.cancel(key);
            }
            if (future != null) {
                future.cancel(false);
            }
            recycleResult();
            // Interrupt a decode that may already be running.
            DecodeOptions opts = options;
            if (opts.options != null) {
                opts.options.requestCancelDecode();
            }
            if (opts.decodeResult != null) {
                opts.decodeResult.data[0] = 1;
            }
            if (removeFromCache) {
                DrawableCache memoryCache = cacheContext.memoryCache;
                if (memoryCache != null) {
                    memoryCache.removeValue(entry);
                }
            }
        }

        private Void decode() throws Exception {
            // The worker thread doubles as the monitor that the pause wait uses.
            thread = Thread.currentThread();
            if (result == null) {
                try {
                    synchronized (thread) {
                        if (paused) {
                            thread.wait();
                        }
                    }
                    if (delayMs > 0) {
                        Thread.sleep(delayMs);
                    }

                    // The bounds pass runs only with a memory cache. Without one, size stays null
                    // and the cache is never resized.
                    Size size = null;
                    if (cacheContext.memoryCache != null) {
                        options.justDecodeBounds = true;

                        if (cancelled) {
                            recycleResult();
                            return null;
                        }

                        if (decoder != null) {
                            size = decoder.decodeSize(key, source, DecodeOptions.toOptions(options));
                            // Platform outputs are copied first, then native results override them
                            // when present.
                            DecodeOptions opts = options;
                            if (opts.options != null) {
                                opts.outWidth = opts.options.outWidth;
                                opts.outHeight = opts.options.outHeight;
                                opts.outMimeType = opts.options.outMimeType;
                                opts.sampleSize = opts.options.inSampleSize;
                            }
                            if (opts.decodeResult != null) {
                                opts.outWidth = opts.decodeResult.width;
                                opts.outHeight = opts.decodeResult.height;
                                opts.outMimeType = opts.decodeResult.name;
                                opts.sampleSize = opts.decodeResult.kind;
                            }
                        } else {
                            size = DrawableLoader.this.source.getSize();
                        }
                    }

                    if (size != null) {
                        DrawableCache memoryCache = cacheContext.memoryCache;
                        // A false return means the key left the cache. The task stops only if the
                        // thread was interrupted, and otherwise goes on to the full decode.
                        if (memoryCache != null && !memoryCache.updateSize(key, entry, size.width, size.height)) {
                            if (Thread.interrupted()) {
                                return null;
                            }
                        }
                    }

                    if (cancelled) {
                        recycleResult();
                        return null;
                    }

                    // Reset so that toOptions writes false into the shared platform Options before
                    // the full decode.
                    options.justDecodeBounds = false;

                    if (decoder != null) {
                        result = BitmapData.wrap(decoder.decodeBitmap(key, source, DecodeOptions.toOptions(options)));
                    } else {
                        result = DrawableLoader.this.source.load();
                    }

                    if (result == null) {
                        // A null result is turned into an exception so it takes the error path
                        // below.
                        throw new Exception("Returned bitmap is null. KEY: " + key);
                    }
                } catch (Exception e) {
                    // Every failure is kept in error rather than thrown, so the Future completes
                    // normally and the main-thread step reports it.
                    error = e;
                }
            }

            // Checked after decoding, so the result of a task cancelled mid-decode is recycled
            // when mutable is set.
            if (cancelled) {
                recycleResult();
                return null;
            }

            // Deliver the result on the main thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Setting cancelled under the task lock claims the result. A later cancel
                    // returns early, and a cancel that came first makes this step recycle the
                    // result and stop.
                    synchronized (LoadTask.this) {
                        if (cancelled) {
                            recycleResult();
                            return;
                        } else {
                            cancelled = true;
                        }
                    }
                    synchronized (DrawableLoader.this) {
                        // Removing the task lets a later submit for the same holder start a new
                        // one.
                        tasks.remove(entry);
                    }
                    if (result != null) {
                        DrawableCache memoryCache = cacheContext.memoryCache;
                        DrawableDispatcher dispatcher = cacheContext.dispatcher;
                        if (memoryCache != null) {
                            // false means the key has gone or the holder refused the data. A
                            // released holder gets an error, and otherwise its waiting list is
                            // dropped.
                            if (!memoryCache.updateBitmap(key, entry, result)) {
                                if (entry.isReleased()) {
                                    dispatcher.notifyError(entry);
                                } else {
                                    dispatcher.clearPending(entry);
                                }
                            } else {
                                dispatcher.cancelNotifier.entry = entry;
                                dispatcher.post(dispatcher.cancelNotifier);
                            }
                        } else if (!entry.replaceBitmapData(result)) {
                            if (entry.autoRecycle && result != null) {
                                result.recycle();
                            }
                            if (entry.isReleased()) {
                                dispatcher.notifyError(entry);
                            } else {
                                dispatcher.clearPending(entry);
                            }
                        } else {
                            dispatcher.cancelNotifier.entry = entry;
                            dispatcher.post(dispatcher.cancelNotifier);
                        }
                    } else if (error != null) {
                        // The holder is dropped from the cache so a later load creates a fresh
                        // holder and decodes again.
                        if (cacheContext.memoryCache != null) {
                            cacheContext.memoryCache.removeValue(entry);
                        }
                        DrawableDispatcher dispatcher = cacheContext.dispatcher;
                        dispatcher.errorNotifier.set(entry, error);
                        dispatcher.post(dispatcher.errorNotifier);
                    }
                    // The reference is dropped once the data belongs to the holder or has been
                    // discarded.
                    result = null;
                }
            });

            return null;
        }

        /**
         * Recycles only when mutable, which carries keepInCache, is set and the bitmap is not
         * already recycled.
         */
        final void recycleResult() {
            if (mutable && result != null
                    && !result.isRecycled()) {
                result.recycle();
            }
        }
    }
}
