/*
 * Checks EPubRangeLoaderService and ContentMemoryStream against a reset local backend. The service
 * cases set the url, outputFile and listener fields directly, queue a block in pendingBlocks and
 * call setReady to begin loading, then poll for listener calls. The stream cases use streamOf to
 * build a stream for a bought book in the streaming directory. They check that closing it after
 * all bytes arrive leaves a copy in the books directory, whether the bytes came in one range or
 * block by block.
 */
package jp.quatenex.linemanga.android.service;

import android.app.Application;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import jp.quatenex.linemanga.android.AppSession;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.epub.ContentMemoryStream;
import jp.quatenex.linemanga.android.epub.EpubFileBlock;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The range loader fetches the blocks of a streamed book into Books_stream/. */
@RunWith(RobolectricTestRunner.class)
public class EPubRangeLoaderServiceTest {

    private Application app;

    @BeforeClass
    public static void startBackend() {
        Backend.shared();
    }

    @Before
    public void setUp() {
        Backend.shared().reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pendingBlockIsLoadedOnceReady() throws Exception {
        AppSession.login("U1001");
        final List<EpubFileBlock> loaded = new ArrayList<>();
        EPubRangeLoaderService service = Robolectric.buildService(EPubRangeLoaderService.class).create().get();
        // A real download link from the backend, for a book U1001 owns.
        service.url = new API(app).getDownloadLink("b101").downloadLink;
        service.outputFile = new File(app.getCacheDir(), "b101.stream");
        service.listener = new EPubRangeLoaderService.EPubRangeLoadListener() {
            @Override public void onBlockLoaded(EpubFileBlock block) { loaded.add(block); }
            // Both error callbacks throw, so any error raises an AssertionError inside the loader
            // instead of being recorded.
            @Override public void onFailure(Exception ex) { throw new AssertionError(ex); }
            @Override public void onException(Exception ex) { throw new AssertionError(ex); }
        };
        // The queued block's row is 0, which the first loaded block is expected to carry.
        service.pendingBlocks.add(new EpubFileBlock(0, 1023));
        // Ready is set only after queuing, so the pending block is already in place when loading
        // begins.
        service.setReady(true);

        Screens.waitFor(() -> !loaded.isEmpty());
        assertEquals(0, loaded.get(0).row);
        // Bytes in outputFile show the block was stored, not only reported.
        assertTrue(service.outputFile.length() > 0);
    }

    /** The stream of a bought book of the given length in Books_stream/, with auto download on. */
    private ContentMemoryStream streamOf(String bookId, int length) throws Exception {
        AppSession.login("U1001");
        // Auto download is switched on, which both kept-copy cases rely on.
        PrefUtils.getInstance(app).setBooleanPref("PREF_KEY_IS_AUTO_DOWNLOAD_BOOK", true);
        // the books directory outlives a case, so a copy kept by an earlier case goes first
        new File(FileUtils.getBooksDir(app), bookId + ".epub").delete();
        File file = new File(FileUtils.getBooksStreamDir(app), bookId + ".epub");
        // The stream gets the file, the total length and a fresh download link for the book.
        ContentMemoryStream stream = new ContentMemoryStream(app, file, length, new API(app).getDownloadLink(bookId).downloadLink);
        stream.book = new Book();
        stream.book.id = bookId;
        return stream;
    }

    @Test
    public void aStreamedBookLoadedInOneRangeIsKept() throws Exception {
        ContentMemoryStream stream = streamOf("b101", 300000);
        // a read over the whole book fetches its three blocks in one range
        stream.read(ByteBuffer.allocate(300000), 0);
        // Closing after every byte has been read is when the copy is expected to appear in the
        // books directory.
        stream.close();

        assertTrue(new File(FileUtils.getBooksDir(app), "b101.epub").exists());
    }

    @Test
    public void aStreamedBookOfWholeBlocksLoadedBlockByBlockIsKept() throws Exception {
        // The length is exactly two 131072-byte blocks, 262144 bytes.
        ContentMemoryStream stream = streamOf("b101", 2 * 131072);
        // the range loader reports its two blocks one by one
        stream.onRangeDownloaded(0, 131072);
        // 2 * 131072 - 1 is 262143, the last byte index of the 262144-byte stream.
        stream.onRangeDownloaded(131072, 2 * 131072 - 1);
        stream.close();

        assertTrue(new File(FileUtils.getBooksDir(app), "b101.epub").exists());
    }

    @Test
    public void refusedBlockIsReportedOnceAndNotWrittenOrRetried() throws Exception {
        AppSession.login("U1001");
        final List<EpubFileBlock> loaded = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();
        EPubRangeLoaderService service = Robolectric.buildService(EPubRangeLoaderService.class).create().get();
        // a volume U1001 has not bought, asked for with no link key: the server answers 403 with an error body
        service.url = Backend.shared().url() + "book/b102.epub";
        service.outputFile = new File(app.getCacheDir(), "b102.stream");
        service.listener = new EPubRangeLoaderService.EPubRangeLoadListener() {
            @Override public void onBlockLoaded(EpubFileBlock block) { loaded.add(block); }
            // Both error callbacks feed one list, so the count below would catch a second report
            // of either kind.
            @Override public void onFailure(Exception ex) { errors.add(ex); }
            @Override public void onException(Exception ex) { errors.add(ex); }
        };
        service.pendingBlocks.add(new EpubFileBlock(0, 1023));
        service.setReady(true);

        // Waits for the first report of any kind.
        Screens.waitFor(() -> !errors.isEmpty() || !loaded.isEmpty());
        // A further second of waiting gives a retry or a late write time to show up before the
        // checks.
        final long until = System.currentTimeMillis() + 1000;
        Screens.waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(loaded.isEmpty());
        assertEquals(1, errors.size());
        // No block loaded, exactly one error, and no output file created.
        assertFalse(service.outputFile.exists());
    }
}
