package jp.quatenex.toybox.download2;

/**
 * Download progress object.
 */
public final class DownloadProgress {

     /**
      * <p>Total content length of downloading object.</p>
     */
    volatile long totalLength;

    /**
     * <p>Downloaded content length.</p>
     */
    volatile long downloadedLength;

}
