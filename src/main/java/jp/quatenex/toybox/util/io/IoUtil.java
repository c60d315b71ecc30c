package jp.quatenex.toybox.util.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;

/**
 * I/O 유틸리티.
 */
public final class IoUtil {

    private IoUtil() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // ignore.
        }
    }

    /**
     * Accepts finished cache files and skips the .tmp files of downloads in progress.
     */
    public static final class CacheFileFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return file.isFile() && !file.getName().endsWith(".tmp");
        }
    }
}
