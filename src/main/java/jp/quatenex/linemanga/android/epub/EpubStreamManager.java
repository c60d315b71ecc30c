/*
 * Streams an EPUB from its download link instead of fetching the whole file first. A background
 * task gets the content length, builds a ContentMemoryStream over a local file and opens a
 * ContentReader on that stream. Blocks the reader asks for go into the EPubRangeLoaderService
 * queue, and each block that service reports loaded is fed back into the stream. Initialization
 * can end when the task returns or later from the reader's item callback; onInitComplete passes
 * only the first outcome to the AnalyticListener.
 */
package jp.quatenex.linemanga.android.epub;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.data.DownloadLink;
import jp.quatenex.linemanga.android.service.EPubRangeLoaderService;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.FileDownloader;
import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class EpubStreamManager extends EpubManager {

    /**
     * Handle to the background init task, created and started by the constructor.
     */
    public EpubManagerInitTask initTask;

    private DownloadLink link;
    private boolean skipLicense;
    private boolean initialized;

    private AnalyticListener listener;

    private EPubRangeLoaderService rangeLoader;
    /**
     * Built on the background thread during init and null until then, which is why
     * RangeDownloadListener checks it before use.
     */
    public ContentMemoryStream contentStream;

    /**
     * Only way to build a manager; it is not returned, and callers receive it through onReady. It
     * needs a context, link and range loader, and otherwise reports onError straight away.
     */
    public static void start(final Context context,
                             final DownloadLink link,
                             final boolean skipLicense,
                             final EPubRangeLoaderService rangeLoader,
                             final AnalyticListener listener) {
        if (context != null && link != null && rangeLoader != null) {
            new EpubStreamManager(context, link, skipLicense, rangeLoader, listener);
        } else {
            listener.onError();
        }
    }

    private EpubStreamManager(final Context context,
                              final DownloadLink link,
                              final boolean skipLicense,
                              final EPubRangeLoaderService rangeLoader,
                              final AnalyticListener listener){
        this.rangeLoader = rangeLoader;
        this.listener = listener;
        this.link = link;
        this.skipLicense = skipLicense;
        // Points the range loader's callbacks at this manager, so blocks it loads are delivered to
        // this instance's contentStream.
        this.rangeLoader.listener = new RangeDownloadListener();
        initTask = new EpubManagerInitTask(context);
        // Work runs in doInBackground and the result comes back through onPostExecute.
        initTask.execute();
    }

    public interface AnalyticListener {
        void onReady(EpubStreamManager epubManager);
        void onError();
    }

    public class EpubManagerInitTask extends AsyncTask<Void, Boolean, Boolean> {

        private Context context;

        EpubManagerInitTask(final Context context){
            this.context = context;
        }

        protected Boolean doInBackground(final Void... params) {
            return initEpub();
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            EpubRecord.log("Epub init finished : " + String.valueOf(result));
            // A null result means the reader has not finished yet; completion then arrives through
            // the reader's onAddItem callback.
            if (result != null) {
                onInitComplete(result);
            }
        }

        /**
         * Returns true or false when the outcome is known before returning, and null when it will
         * be reported later by the reader listener.
         */
        private Boolean initEpub() {
            try {
                String contentUrl = link.downloadLink;
                if (TextUtils.isEmpty(contentUrl)) {
                    return false;
                }
                final File contentFile = new File(FileUtils.getBooksStreamDir(context), link.getLocalName());
                // A length of zero or less ends init with false before the range loader or stream
                // is touched.
                int contentLength = FileDownloader.getContentLength(contentUrl);
                if (contentLength <= 0) {
                    return false;
                }
                rangeLoader.outputFile = contentFile;
                rangeLoader.url = contentUrl;
                EpubRecord.log("HeadRequest finished");
                // The key stays null when the license is skipped, so the reader is created without
                // one.
                byte[] key = null;
                if (!skipLicense) {
                    key = Utils.hexToBytes(link.licenseKey);
                }
                contentStream = new ContentMemoryStream(context, contentFile, contentLength, contentUrl);
                // Forwards the reader's block requests to the range loader; invalid blocks are
                // ignored, and a block already queued is only logged so it is not downloaded
                // twice.
                contentStream.readingListener = new ContentMemoryStream.ContentReadingListener() {
                    @Override
                    public void onBlockRequested(final EpubFileBlock block) {
                        EPubRangeLoaderService service = rangeLoader;
                        if (EPubRangeLoaderService.isValidBlock(block)) {
                            if (!service.isQueued(block)) {
                                DebugLog.debug(EPubRangeLoaderService.TAG + " accept task : %d;", block.row);
                                service.downloadQueue.add(block);
                                service.startNextDownload();
                                return;
                            }
                            DebugLog.debug(EPubRangeLoaderService.TAG + " Deprecated task : %d;", block.row);
                        }
                    }
                };
                // Set persistent blocks, check that we have to download everything
                boolean downloadAll = PrefUtils.getInstance(context).getBooleanPref(
                        "PREF_KEY_IS_AUTO_DOWNLOAD_BOOK");
                boolean requireWifi = PrefUtils.getInstance(context).getBooleanPref(
                        "PREF_KEY_IS_AUTO_DOWNLOAD_BOOK_FOR_WIFI");
                // Queues every missing block from 0 to the stream size only when auto-download is
                // on and Wi-Fi is connected or not required. For example, auto-download on, Wi-Fi
                // required and Wi-Fi off means nothing is prefetched.
                if (downloadAll && (LineManga.getInstance().wifiConnected || !requireWifi)) {
                    rangeLoader.setReady(true);
                    List<EpubFileBlock> blocks;
                    if (contentStream.blockManager != null) {
                        blocks = contentStream.blockManager.getMissingBlocks(0, contentStream.size);
                    } else {
                        blocks = null;
                    }
                    if (!CollectionUtils.isEmpty(blocks)) {
                        rangeLoader.pendingBlocks.addAll(blocks);
                    }
                }
                // The reader pulls its bytes through contentStream, so reading is what triggers
                // block requests.
                reader = ContentReaderFactory.createReader(contentStream, key);
                reader.setListener(new ContentReader.Listener() {
                    @Override
                    public void onAddItem(int index) {
                        // Each added item rechecks completion; once complete it prepares the
                        // metadata and reports success, or reports false if prepare throws.
                        // onInitComplete keeps only the first report.
                        if (reader.isCompletion()) {
                            try {
                                prepare();
                                onInitComplete(true);
                            } catch (Exception e) {
                                onInitComplete(false);
                            }
                        }
                    }
                });
                reader.open();
                // When the content is already complete after open, the result is decided here:
                // true only if the metadata has at least one page.
                if (reader.isCompletion()) {
                    prepare();
                    return metadata != null && !CollectionUtils.isEmpty(metadata.pages);
                }

            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }

                return false;
            }

            // Not complete yet; onPostExecute skips a null result.
            return null;
        }
    }

    /**
     * Passes range loader events into contentStream. Failures and exceptions are only printed in
     * debug builds and are not reported to the listener.
     */
    class RangeDownloadListener implements EPubRangeLoaderService.EPubRangeLoadListener {

        @Override
        public void onBlockLoaded(EpubFileBlock block) {
            if (contentStream != null) {
                contentStream.onRangeDownloaded(block.row, block.column);
            }
        }

        @Override
        public void onFailure(Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        @Override
        public void onException(Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Can be reached from both onPostExecute and the reader callback. The synchronized method and
     * the initialized flag make sure the listener hears only one outcome.
     */
    private synchronized void onInitComplete(final boolean result) {
        if (initialized) {
            return;
        }
        initialized = true;
        if (result) {
            if (contentStream.blockManager != null) {
                // After a successful init, the block manager is marked complete.
                contentStream.blockManager.complete = true;
            }
            if (listener != null) {
                listener.onReady(this);
            }
        } else {
            if (listener != null) {
                listener.onError();
            }
        }
    }

}
