/*
 * Gives a download task either an existing cache file, a file freshly downloaded into the cache
 * under a per-URL lock, or a live stream when the cache can't be used. The cache file manager and
 * downloader factory come from setters and must both be set before createTask will hand out tasks.
 * download first looks in the cache without locking, then makes up to three attempts that check
 * cancellation and storage state, take a keyed lock shared across threads for the URL's cache key,
 * look again, and download into a partial file before asking the cache manager for the final file.
 * If no attempt gets the lock, an IOException is thrown.
 */
package jp.quatenex.toybox.download2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import jp.quatenex.toybox.LogFactory;
import jp.quatenex.toybox.Toybox;
import jp.quatenex.toybox.download.CacheState;
import jp.quatenex.toybox.cancel.CancelException;
import jp.quatenex.toybox.system.KeyedLocks;
import jp.quatenex.toybox.system.LogLevel2;
import jp.quatenex.toybox.system.Logger2;
import jp.quatenex.toybox.util.io.FileLimitOverException;

/**
 *
 * @param <P> download parameter object
 */
public class FileDownloadTaskManager<P> implements DownloadManager<P> {

    /**
     * Both collaborators are null until setCacheFileManager and setDownloaderFactory are called;
     * createTask refuses to work until then.
     */
    protected CacheFileManager<P> cacheFileManager;
    protected DownloaderFactory<P> downloaderFactory;

    protected final Logger2 logger = LogFactory.getLogger();
    protected final boolean ignoreCacheError;

    /**
     * ignoreCacheError is always true here. A failed cache lookup or a non-zero storage state
     * therefore falls back to a direct stream instead of throwing.
     */
    private FileDownloadTaskManager(byte dummy) {
        this.ignoreCacheError = true;
    }

    /**
     * The instance isn't usable until both setters below have been called.
     */
    public FileDownloadTaskManager() {
        this((byte) 0);
    }

    /**
     * ファイルのロックを取得する。
     */
    private static boolean acquireLock(ReentrantLock lock) {
        // Up to 20 waits of 1000 ms each, so one attempt can block for about 20 seconds and the
        // three attempts in download for about a minute in all.
        for (int i = 0; i < 20; i++) {
            try {
                if (lock.tryLock(1000, TimeUnit.MILLISECONDS)) {
                    return true;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the caller can still see it. In download, the
                // later attempts then fail at once too, because tryLock throws when the flag is
                // already set, and the method ends with the timeout IOException.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }

    //--------------------------------
    // interface DownloadManager

    @Override
    public final void release(DownloadTask2<P> task) {
        // Releasing a task is just cancelling it; what cancel does is left to the task.
        task.cancel();
    }

    @Override
    public final void download(DownloadTask2<P> task)
            throws CancelException, IOException {
        // found means the first cache lookup succeeded; bypassCache means it failed and the
        // download must go straight to a stream.
        boolean found = false;
        boolean bypassCache = false;
        try {
            // First lookup, without any lock: a hit sets the file on the task and returns at once.
            File file = findCachedFile(task);
            if (file != null) {
                task.setFile(file);
                found = true;
            }
        } catch (IOException e) {
            if (ignoreCacheError) {
                // キャッシュを使わずに直接ダウンロードする
                bypassCache = true;
            } else {
                throw e;
            }
        }
        // A cache error leaves found false, so control reaches the loop, where bypassCache sends
        // it to the direct-stream branch.
        if (found) {
            return;
        }

        KeyedLocks<String> keyedLocks = Toybox.getFileLocks();
        // Locks are keyed by cache key, so threads downloading the same cache entry wait on the
        // same ReentrantLock, while different entries proceed in parallel.
        String lockKey = cacheFileManager.getCacheKey(task.getUrl());
        ReentrantLock lock;

        // Each attempt rechecks cancellation and storage state before waiting for the lock again.
        for (int attempt = 0; attempt < 3; attempt++) {

            if (task.isCanceled()) {
                throw new CancelException();
            }
            // Storage state is read again on every attempt, so a cache that fills up while this
            // thread waits switches later attempts to a direct stream.
            int storageState = cacheFileManager.getStorageState();
            if (bypassCache || storageState != 0) { // キャッシュに書き込めない場合は直接ダウンロードを行う。

                if (ignoreCacheError) {
                    // The downloader is stored on the task before openStream runs, so the task
                    // already holds it if opening the stream fails or is cancelled.
                    Downloader<P> downloader = downloaderFactory.createDownloader(task.getUrl(), task.getKey(), task.getPolicy());
                    task.setDownloader(downloader);
                    task.setStream(downloader.openStream());
                    return;
                } else {
                    throw new FileLimitOverException(storageState, "can't write file.");
                }
            }

            // Each acquire here is matched by the release in the finally below, whether or not the
            // lock itself was obtained.
            lock = keyedLocks.acquire(lockKey);

            try {
                if (acquireLock(lock)) {

                    String url = task.getUrl();
                    P key = task.getKey();

                    // Second lookup under the lock: another thread may have finished the same
                    // entry while this one waited, and a hit here avoids downloading it twice.
                    File file = findCachedFile(task);
                    if (file == null) {
                        Downloader<P> downloader = downloaderFactory.createDownloader(url, key, task.getPolicy());

                        task.setDownloader(downloader);
                        // The body goes into the partial file first, and only after downloadToFile
                        // returns normally is createFile asked for the final file. If the download
                        // throws, the downloader stays set on the task and the exception
                        // propagates after the lock is released.
                        downloader.downloadToFile(cacheFileManager.getPartialFile(url));
                        task.setDownloader(null);

                        file = cacheFileManager.createFile(url, key);
                    }
                    task.setFile(file);

                    return;
                } else {
                    // retry
                }
            } finally {
                // acquireLock may have failed, and unlocking a ReentrantLock the thread doesn't
                // hold throws IllegalMonitorStateException.
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
                keyedLocks.release(lockKey);
            }
        }
        // Reached only when all three attempts failed to get the lock.
        throw new IOException("timeout");
    }

    @Override
    public final DownloadTask2<P> createTask(String url, P key, CacheState policy) {
        // Both checks run before a task exists, so a misconfigured manager fails here rather than
        // inside download.
        if (this.cacheFileManager == null) {
            throw new IllegalStateException("CacheFileManager isn't initialized.");
        }

        if (this.downloaderFactory == null) {
            throw new IllegalStateException("FileDownloaderFactory isn't initialized.");
        }

        return new DownloadTask<P>(url, key, policy);
    }

    private File findCachedFile(DownloadTask2<P> task) throws IOException {
        // Returns what findFile returns; only a hit is logged, with its stack, at verbose level.
        File file = cacheFileManager.findFile(task.getUrl(), task.getKey());
        if (file != null) {
            if (logger.isLoggable(LogLevel2.VERBOSE)) {
                logger.verboseWithStack("[FileDownloadTaskManager] cache file exists.\n"
                        + " > file=" + file.getAbsolutePath());
            }
            return file;
        }
        return null;
    }

    //--------------------------------
    // initialize methods

    public final void setCacheFileManager(CacheFileManager<P> cacheFileManager) {
        this.cacheFileManager = cacheFileManager;
    }

    public final void setDownloaderFactory(DownloaderFactory<P> downloaderFactory) {
        this.downloaderFactory = downloaderFactory;
    }

}
