/*
 * Serves random-access reads of an EPUB file that is downloaded into a local file of known length
 * in 131072-byte blocks. The constructor sizes the file and creates a FileBlockManager, which
 * records the start offset of each stored block. While the manager's complete flag is false, read
 * asks a FileDownloader for the missing blocks of the request, then reopens the file and marks the
 * range before copying bytes out. When the flag is true, missing blocks are passed to
 * readingListener and the read fails. close keeps a fully stored file as a shelf book under set
 * conditions, and otherwise leaves it to be deleted.
 */
package jp.quatenex.linemanga.android.epub;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentStream;
import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.FileDownloader;
import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public class ContentMemoryStream implements ContentStream {
    private Context context;
    private File file;
    private String downloadUrl;

    private RandomAccessFile accessFile;
    private FileDownloader downloader;
    FileBlockManager blockManager;

    public Book book;
    ContentReadingListener readingListener;
    /**
     * Declared file length in bytes, passed on to the shelf record in close.
     */
    int size;

    public ContentMemoryStream(Context ctx, File f, int length, String dlUrl) throws IOException {
        this.context = ctx;
        this.file = f;
        this.downloadUrl = dlUrl;
        this.size = length;

        // Mode "rw" creates the file when absent, and setLength gives it the full length up front,
        // so every offset is addressable before its block is downloaded.
        this.accessFile = new RandomAccessFile(this.file, "rw");
        this.accessFile.setLength(length);

        this.blockManager = new FileBlockManager(length);
    }

    @Override
    public void setListener(Listener listener) {
        // dummy
    }

    @Override
    public long length() throws IOException {
        // All stream methods lock on this, so onRangeDownloaded cannot swap accessFile in the
        // middle of a read or length call.
        synchronized (this) {
            if (this.accessFile == null) {
                throw new ClosedChannelException();
            }
            return this.accessFile.length();
        }
    }

    @Override
    public int read(ByteBuffer buffer, long position) throws IOException {
        synchronized (this) {
            if (this.accessFile == null) {
                throw new ClosedChannelException();
            }
            // Clamps the request to the bytes left in the file. For example, length 300000,
            // position 299000 and 4096 bytes of buffer space give amount 1000. A position at or
            // past the end gives 0 or less and returns 0.
            int amount = (int) Math.min(buffer.remaining(), this.accessFile.length() - position);
            if (amount <= 0) {
                return 0;
            }

            if (!this.blockManager.complete) {
                if (this.downloader == null) {
                    // The downloader is created on the first read that runs while the complete
                    // flag is false, and reused after that.
                    this.downloader = new FileDownloader(this.context, this.downloadUrl, this.file, null);
                }

                List<EpubFileBlock> l = this.blockManager.getMissingBlocks((int) position, (int) (position + amount));
                if (CollectionUtils.isNotEmpty(l)) {
                    // A single downloader request is built from the first and last entries of the
                    // missing list, and the same two values are then marked downloaded.
                    int firstRequestStart = l.get(0).row;
                    int firstRequestEnd = l.get(l.size() - 1).column;
                    this.downloader.start(firstRequestStart, firstRequestEnd);

                    // Reopening after the download call gives the stream a fresh handle on the
                    // file, and marking the range lets later reads of those blocks skip the
                    // download.
                    onRangeDownloaded(firstRequestStart, firstRequestEnd);
                }
                readFromFile(buffer, position, amount);
            } else {
                List<EpubFileBlock> l = this.blockManager.getMissingBlocks((int) position, (int) (position + amount));
                if (CollectionUtils.isNotEmpty(l)) {
                    if (this.readingListener != null) {
                        for (EpubFileBlock b : l) {
                            this.readingListener.onBlockRequested(b);
                        }
                    }
                    // With the complete flag set, each missing block goes to readingListener when
                    // one is set, and the read then fails rather than return unfilled bytes.
                    throw new IOException("FILE NOT READY");
                }
                readFromFile(buffer, position, amount);
            }

            return amount;
        }
    }

    private void readFromFile(ByteBuffer buffer, long pos, int amount) throws IOException {
        // Copies amount bytes from pos into the buffer; read has already clamped amount to the
        // file length.
        byte[] b = new byte[amount];
        this.accessFile.seek(pos);
        this.accessFile.read(b);
        buffer.put(b);
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (this.accessFile != null) {
                this.accessFile.close();
            }

            // The file is kept only when the count of recorded offsets equals blockCount, a book
            // is attached and is not periodic, and the auto-download preference is on. The shelf
            // entry then points at the books directory plus the file name, with the declared size.
            if (this.blockManager.downloadedOffsets.size() == this.blockManager.blockCount && this.book != null && !this.book.is_periodic && PrefUtils.getInstance(this.context).getBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK")) {
                if (FileUtils.moveToBooksDir(this.context, this.file)) {
                    String targetPath = FileUtils.getBooksDir(context).toString() + "/" + this.file.getName();
                    BookShelfManager.getInstance().updateBookFileInfo(this.context, this.book.id, targetPath, this.size, true);
                    BookShelfManager.getInstance().markBookSeen(this.context, this.book.id);
                }
            } else {
                // Every other case, including a failed move's counterpart condition, schedules the
                // file for deletion at JVM exit, not at once.
                this.file.deleteOnExit();
            }
        }
    }

    public final void onRangeDownloaded(int start, int end) {
        synchronized (this) {
            try {
                // The new handle is opened before the old one is closed, so a failed open leaves
                // the old handle in use and the range unmarked.
                RandomAccessFile reopened = new RandomAccessFile(this.file, "rw");
                if (this.accessFile != null) {
                    this.accessFile.close();
                }
                this.accessFile = reopened;
                this.blockManager.markDownloaded(start, end);
            } catch (IOException e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tracks stored 131072-byte blocks by their start offsets under its own lock, separate from
     * the stream's monitor.
     */
    class FileBlockManager {
        private final Object lock = new Object();
        public boolean complete;
        List<Integer> downloadedOffsets;
        private int length;
        int blockCount;

        FileBlockManager(int length) {
            this.length = length;
            // Example: a length of 300000 gives ceil(2.29) = 3 blocks. An exact multiple
            // such as 262144 gives ceil(2.0) = 2.
            this.blockCount = (int) Math.ceil(length / 131072.0);
            this.complete = false;
            this.downloadedOffsets = new ArrayList<>();
        }

        private boolean isValidRange(int start, int end) {
            // Accepts only non-empty ranges inside [0, length]. With length 300000, (0, 300000)
            // passes, while (0, 300001) and (5, 5) do not, and getMissingBlocks then returns null.
            return end > start && start >= 0 && start < this.length && end <= this.length;
        }

        public final List<EpubFileBlock> getMissingBlocks(int start, int end) {
            synchronized (this.lock) {
                if (!isValidRange(start, end)) {
                    return null;
                }

                // round(x - 0.5) works as floor here. Start 131072 gives round(0.5) = 1, and start
                // 131071 gives round(0.49999) = 0.
                int r = Math.round((float) start / 131072 - 0.5f);
                // The end index is capped at the last block. With length 300000 and end 300000,
                // the index is floor(2.29) = 2, which equals blockCount - 1.
                int r2 = Math.min(Math.round((float) end / 131072 - 0.5f), this.blockCount - 1);

                List<EpubFileBlock> blocks = new ArrayList<>();
                while (r <= r2) {
                    int k = 131072 * r;
                    if (!this.downloadedOffsets.contains(k)) {
                        // Each entry holds the block's start offset and an end value. That end is
                        // (r + 1) * 131072 for inner blocks and length - 1 for the last block.
                        blocks.add(new EpubFileBlock(k, r == this.blockCount - 1 ? this.length - 1 : ((r + 1) * 131072)));
                    }
                    r++;
                }
                return blocks;
            }
        }

        public final void markDownloaded(int start, int end) {
            synchronized (this.lock) {
                // The start offset of every block in the range is recorded, and duplicates are
                // dropped, so downloadedOffsets.size() counts distinct blocks.
                if (isValidRange(start, end)) {
                    // With length 300000, markDownloaded(0, 300000) records 0, 131072 and 262144.
                    for (int k = start; k < end; k += 131072) {
                        if (!this.downloadedOffsets.contains(k)) {
                            this.downloadedOffsets.add(k);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives each block that a read needed but did not find once the complete flag is set.
     */
    public interface ContentReadingListener {
        void onBlockRequested(EpubFileBlock epubFileBlock);
    }
}
