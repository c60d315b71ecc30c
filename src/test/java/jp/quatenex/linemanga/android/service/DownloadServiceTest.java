/*
 * Checks the download path for a bought book against a reset local backend. The first case logs
 * in, shelves a book fetched by id and hands it to a DownloadService built with Robolectric. It
 * then waits for a local broadcast of either success or failure. The second case drives
 * FileDownloader directly at a volume the user has not bought, and checks that only the failure
 * callback fires and no file is left.
 */
package jp.quatenex.linemanga.android.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import jp.quatenex.linemanga.android.AppSession;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.utils.FileDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The download service fetches a bought book into Books/ and marks it on the shelf. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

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
    public void boughtBookIsDownloadedOntoTheShelf() throws Exception {
        // Later requests go to the backend as U1001, and b101 is expected to be downloadable for
        // that user.
        AppSession.login("U1001");
        Book book = new API(app).getBookDetailV2("b101", false, false).getBook();
        // The book is shelved first, so the service has a shelf entry to mark when the download
        // ends.
        BookShelfManager.getInstance().addBook(app, book);

        final List<String> actions = new ArrayList<>();
        // The receiver records both the success and failure actions, so a failed download also
        // ends the wait and then fails the first assertion.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter("jp.quatenex.linemanga.DOWNLOAD_SUCCESS", "jp.quatenex.linemanga.DOWNLOAD_FAIL"));

        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        service.addBook(book);
        // The download finishes off the test thread, so the case polls until a broadcast arrives.
        Screens.waitFor(() -> !actions.isEmpty());

        assertEquals("jp.quatenex.linemanga.DOWNLOAD_SUCCESS", actions.get(0));
        BookShelfData shelved = BookShelfManager.getInstance().getShelfDataById(app, "b101");
        assertTrue(shelved.getFlag());
        // A non-empty file at the stored path shows that bytes were actually written, not just a
        // flag set.
        assertTrue(new File(shelved.getNotes()).length() > 0);
    }

    @Test
    public void refusedBookFileIsNotSavedAsTheBook() throws Exception {
        AppSession.login("U1001");
        // a volume U1001 has not bought, asked for with no link key: the server answers 403 with an error body
        File target = new File(app.getCacheDir(), "b102.epub");
        final List<String> results = new ArrayList<>();
        // Each callback records its own kind, so the case can check exactly which ones fired and
        // how often.
        FileDownloader downloader = new FileDownloader(app, Backend.shared().url() + "book/b102.epub", target, new FileDownloader.DownloadListener() {
            @Override public void onDownloadStart(FileDownloader task) { }
            @Override public void onDownloadProgress(FileDownloader task, long value, long max) { }
            @Override public void onDownloadSuccess(FileDownloader task) { results.add("success"); }
            @Override public void onDownloadFailure(FileDownloader task, Exception e) { results.add("failure"); }
            @Override public void onDownloadCancel(FileDownloader task) { results.add("cancel"); }
            @Override public void onDownloadException(FileDownloader task, Exception e) { results.add("exception"); }
        });
        try {
            // The results are checked right after without waiting, so start is expected to finish
            // before it returns.
            downloader.start(-1, -1);
        } catch (IOException expected) {
            // start() rethrows the failure after reporting it
        }

        assertEquals(Arrays.asList("failure"), results);
        // Only the failure callback fires, and the target file is absent, so the refused answer is
        // not left behind as the book.
        assertFalse(target.exists());
    }

    /**
     * Builds one IntentFilter that matches each given action.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }
}
