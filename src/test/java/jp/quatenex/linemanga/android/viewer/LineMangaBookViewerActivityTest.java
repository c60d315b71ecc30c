package jp.quatenex.linemanga.android.viewer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.DownloadLink;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.service.EPubRangeLoaderService;
import jp.quatenex.linemanga.android.utils.ViewerUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A bought EPUB manga opens from the shelf, a sample from the book's detail; pages
 * turn. A rental past its term does not open.
 */
@RunWith(RobolectricTestRunner.class)
public class LineMangaBookViewerActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        Screens.signIn();
    }

    /** The shelf's part: the bought book is listed and downloaded, with its licence key kept. */
    public static void download(Application app, String bookId) throws Exception {
        API api = new API(app);
        Book book = api.getBook(bookId);
        BookShelfManager.getInstance().addBook(app, book);
        DownloadLink link = api.getDownloadLinkAndStoreLicenceKey(bookId);
        File file = new File(app.getFilesDir(), "Books/" + bookId + ".epub");
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(link.downloadLink).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        BookShelfManager.getInstance().updateBookFileInfo(app, bookId, file.getPath(), file.length(), true);
    }

    /** Opens the book from the shelf as the shelf does and waits for its first page. */
    public static LineMangaBookViewerActivity open(String bookId) throws Exception {
        FragmentActivity shelf = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewerUtil.checkPurchaseStatus(shelf, bookId, shelf.getSupportFragmentManager(), null);
        Intent[] started = new Intent[1];
        Screens.waitFor(() -> (started[0] = shadowOf(shelf).getNextStartedActivity()) != null);
        LineMangaBookViewerActivity viewer = (LineMangaBookViewerActivity) Screens.open(started[0]);
        Screens.waitFor(() -> viewer.adapter != null && viewer.mMenuView.getPageText().length() > 0);
        return viewer;
    }

    /**
     * The system's part of binding the EPUB range loader service: Robolectric hands a binding the
     * binder that the created service returns.
     */
    static void bindRangeLoader(Application app) {
        EPubRangeLoaderService service = Robolectric.setupService(EPubRangeLoaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, EPubRangeLoaderService.class),
                service.onBind(new Intent(app, EPubRangeLoaderService.class)));
    }

    /** The page label of the viewer's menu, e.g. "3 / 6". */
    public static String pageShown(BaseBookViewerActivity viewer) {
        return viewer.mMenuView.getPageText().toString();
    }

    /** A right-zone tap turns the page; returns the page label shown after it. */
    public static String turnPage(BaseBookViewerActivity viewer) {
        viewer.onPageTapBlocked();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return viewer.mMenuView.getPageText().toString();
    }

    @Test
    public void aBoughtBookOpensFromTheShelfAndTurnsPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        download(app, "b101");
        LineMangaBookViewerActivity viewer = open("b101");
        assertEquals("1 / 6", viewer.mMenuView.getPageText().toString());
        assertEquals("2 / 6", turnPage(viewer));
        assertEquals("3 / 6", turnPage(viewer));
    }

    @Test
    public void aSampleOpensFromTheBookDetailWithoutPurchase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://book/b103"))
                .setClassName(app, LineMangaMainActivity.class.getName()));
        // the detail's browse button
        Screens.waitFor(() -> main.findViewById(R.id.btn_detail_second) != null && main.findViewById(R.id.btn_detail_second).isShown());
        Screens.tap(main.findViewById(R.id.btn_detail_second));
        Intent[] started = new Intent[1];
        // (the start's notices open on the way)
        Screens.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(LineMangaBookViewerActivity.class.getName()));
        bindRangeLoader(app);
        LineMangaBookViewerActivity viewer = (LineMangaBookViewerActivity) Screens.open(started[0]);
        Screens.waitFor(() -> viewer.adapter != null && viewer.mMenuView.getPageText().length() > 0);
        // volume 3, not bought: its sample, read without the purchase check
        assertTrue(viewer.sampleMode && viewer.downloadLink.downloadLink.contains("/book/b103-sample.epub?"));
        assertEquals("1 / 2", pageShown(viewer));
        assertEquals("2 / 2", turnPage(viewer));
    }

    @Test
    public void aRentalPastItsTermIsRefusedAndLeavesTheShelf() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the shelf holds U1001's downloaded rental of Winter Orchard 1, whose term has ended
        BookShelfManager.getInstance().addBook(app, new API(app).getBook("b601"));
        BookShelfManager.getInstance().updateBookFileInfo(app, "b601", new File(app.getFilesDir(), "Books/b601.epub").getPath(), 1, true);

        FragmentActivity shelf = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewerUtil.checkPurchaseStatus(shelf, "b601", shelf.getSupportFragmentManager(), null);
        Screens.shown(shelf, "rental_book_msg_dialog");
        Screens.waitFor(() -> BookShelfManager.getInstance().getAllShelfData(app).stream().noneMatch(d -> "b601".equals(d.getId())));
        assertNull(shadowOf(shelf).getNextStartedActivity());
    }
}
