/*
 * Downloads a book's cover image into the Images folder, one download at a time, and records the
 * saved path on the book through BookShelfManager. A shared singleton keeps a map of in-flight
 * URLs. A URL is added before its download starts and removed in every completion callback and on
 * setup failure, which frees the slot for the next request.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class ImageDownloader {
    private HashMap<String, Boolean> pendingRequests;
    private Context context;
    /**
     * Created with the first context passed; later getInstance calls ignore their context
     * argument.
     */
    private static ImageDownloader instance = null;

    private ImageDownloader(Context context) {
        this.context = context;
        this.pendingRequests = new HashMap<>();
    }

    public static synchronized ImageDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageDownloader(context);
        }
        return instance;
    }

    public final void downloadImage(final String bookId, final String url) {
        if (pendingRequests.containsKey(url)) {
            DebugLog.log("SKIP DUPLICATE REQUEST:%s", url);
            return;
        }

        // Any in-flight download blocks new ones: the request is dropped, not queued, and is not
        // retried here.
        if (pendingRequests.size() > 0) {
            DebugLog.log("SKIP OVER LIMIT REQUEST:%s", url);
            return;
        }

        try {
            pendingRequests.put(url, true);

            // The file is named from bookId, so bookId 123 becomes 123.jpg and a new download for
            // the same book writes the same path.
            final File file = new File(FileUtils.getImagesDir(context), bookId + ".jpg");
            new FileDownloader(context, url, file, new FileDownloader.DownloadListener() {

                @Override
                public void onDownloadSuccess(FileDownloader downloader) {
                    pendingRequests.remove(url);

                    // Only success writes the path to the book; failure, exception and cancel just
                    // clear the URL.
                    BookShelfManager.getInstance().updateBookStringField(ImageDownloader.this.context, bookId, file.toString());
                }

                @Override
                public void onDownloadFailure(FileDownloader downloader, Exception e) {
                    pendingRequests.remove(url);
                }

                @Override
                public void onDownloadException(FileDownloader downloader, Exception e) {
                    pendingRequests.remove(url);
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDownloadCancel(FileDownloader downloader) {
                    pendingRequests.remove(url);
                }

                @Override
                public void onDownloadProgress(FileDownloader downloader, long loaded, long total) {
                }

                @Override
                public void onDownloadStart(FileDownloader downloader) {
                }

            }).startInBackground(-1, -1, 5);

        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            pendingRequests.remove(url);
        }
    }
}
