/*
 * Deletes cache files from one directory on a background thread when BaseFileCache reports a
 * non-zero storage state or the file count reaches the configured trigger. start does nothing
 * while a collection thread is recorded, using double-checked locking on a volatile field that run
 * clears when it finishes. run lists the cache files, sorts them with LastModifiedComparator,
 * deletes the first deleteRatio share in that order with a pause after each, and then recounts.
 * getFileCount caches the directory's entry count, where -1 means not yet counted.
 */
package jp.quatenex.toybox.download2;

import java.io.File;
import java.util.Arrays;

import jp.quatenex.toybox.LogFactory;
import jp.quatenex.toybox.system.LogLevel2;
import jp.quatenex.toybox.system.Logger2;
import jp.quatenex.toybox.util.io.IoUtil;
import jp.quatenex.toybox.util.io.LastModifiedComparator;

public final class GarbageCollector implements Runnable {

    /**
     * Milliseconds slept after each index; with 450 files and ratio 0.3, 135 deletions take about
     * 40.5 seconds.
     */
    int sleepInterval = 300;

    private final File directory;
    private final LastModifiedComparator modifiedTimeComparator = new LastModifiedComparator();

    final CacheConfig config;

    /**
     * -1 means the count is unknown; getFileCount fills it on demand.
     */
    volatile int fileCount = -1;

    public GarbageCollector(String directoryPath, CacheConfig config) {
        this.directory = new File(directoryPath);
        this.config = config;
    }

    public final void start() {
        // The unsynchronized check skips locking when a thread is already running; the second
        // check inside the lock stops two callers from both starting one.
        if (gcThread == null) {
            synchronized (this) {
                if (gcThread == null) {
                    gcThread = new Thread(this);
                    gcThread.start();
                }
            }
        }
    }

    private volatile Thread gcThread;

    @Override
    public final void run() {
        Logger2 logger = LogFactory.getLogger();
        try {

            if (logger.isLoggable(LogLevel2.VERBOSE)) {
                logger.verboseFormat("[GarbageCollector] gc start : {0}", directory.getAbsolutePath());
            }
            if (directory.isDirectory()) {

                File[] files = directory.listFiles(new IoUtil.CacheFileFilter());

                boolean hasEnoughCapacity = BaseFileCache.checkStorageState() == 0;
                // Count-based collection needs both conditions; with the defaults of 450 and 20
                // the trigger of 450 is the one that decides.
                boolean shouldCollectable = config.gcTriggerCount <= files.length && config.minFileCount < files.length;

                // 空き容量が少ない場合は常に削除する
                if (!hasEnoughCapacity || shouldCollectable) {

                    Arrays.sort(files, modifiedTimeComparator);

                    // The share is truncated: 450 files give 135 deletions, 10 files give 3, and 3
                    // files give none.
                    int length = (int) (files.length * config.deleteRatio);
                    for (int i = 0; i < length; i++) {
                        // Entries that aren't plain files are skipped but still cost a sleep.
                        if (files[i].isFile()) {
                            if (logger.isLoggable(LogLevel2.VERBOSE)) {
                                logger.verboseFormat("[GarbageCollector] delete : {0}", files[i].getName());
                            }
                            files[i].delete();
                        }
                        // An interrupt here ends the loop through the outer catch, so the file
                        // count is not recomputed.
                        Thread.sleep(sleepInterval);
                    }

                    // Forcing -1 makes getFileCount recount the directory after deletion.
                    this.fileCount = -1;
                    getFileCount();
                }
            }
            if (logger.isLoggable(LogLevel2.VERBOSE)) {
                logger.verboseFormat("[GarbageCollector] gc end : {0}", directory.getAbsolutePath());
            }

        } catch (Exception e) {
            // Every exception is only logged at debug level, and run still falls through to clear
            // the thread field.
            logger.debug("[GarbageCollector] run()", e);
        }

        // Clearing under the same monitor as start's inner check lets a later start launch a new
        // thread.
        synchronized (this) {
            gcThread = null;
        }
    }

    final int getFileCount() {
        if (fileCount < 0) {
            if (directory.isDirectory()) {
                try {
                    // Counts every entry that list returns, not only those the cache filter
                    // accepts; if counting throws, fileCount stays -1 and the next call tries
                    // again.
                    fileCount = directory.list().length;
                } catch (Exception e) {
                    LogFactory.getLogger().debug("[GarbageCollector] getFileCount()", e);
                }
            } else {
                fileCount = 0;
            }
        }
        return fileCount;
    }

}
