/*
 * Walks the purchased bookshelf from empty to downloaded and back. The second shelf tab's add
 * button opens the purchase list, and its download button puts series b101 on the shelf and
 * downloads it. The shelf's download list then deletes the files after a confirmation dialog.
 * Every wait polls BookShelfManager: hasBookUniqueId shows the book is on the shelf, and the shelf
 * data's flag shows it is downloaded. The steps must run in this order, because each screen is
 * reached from the one before.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import android.widget.TabWidget;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.RealTabHost;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.service.DownloadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download management: the empty purchased bookshelf's "add books" lists the purchases, a
 * series picked there goes on the shelf and downloads, and the shelf's download list deletes its files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class BookShelfPurchaseHistoryFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void addsDownloadsAndDeletesAPickedSeries() throws Exception {
        Screens.signIn();
        // the system's part: the download service runs and is listed as running
        Robolectric.setupService(DownloadService.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://bookshelf"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // Every screen in this test sits in the bookshelf tab's child fragment manager, which is
        // why the later list fragment is looked up beneath it.
        FragmentManager tab = main.getSupportFragmentManager().findFragmentByTag("bookshelf").getChildFragmentManager();
        Screens.waitFor(() -> tab.findFragmentByTag("BookShelfFragment") != null && tab.findFragmentByTag("BookShelfFragment").getView() != null);
        // Tab index 1 of the shelf's TabWidget is the purchased shelf. It starts empty, so its
        // empty-state button shows.
        Screens.tap(((TabWidget) tab.findFragmentByTag("BookShelfFragment").getView().findViewById(android.R.id.tabs)).getChildTabViewAt(1));
        Screens.waitFor(() -> main.findViewById(R.id.empty_button_2) != null && main.findViewById(R.id.empty_button_2).isShown());
        Screens.tap(main.findViewById(R.id.empty_button_2));
        Screens.waitFor(() -> main.findViewById(R.id.main_layout) != null);
        assertEquals("Steel Sky", ((TextView) main.findViewById(R.id.main_layout).findViewById(R.id.title)).getText().toString());
        // The book must be off the shelf before the tap, so the wait that follows proves the
        // download button added it.
        assertFalse(BookShelfManager.getInstance().hasBookUniqueId(main, "b101"));
        Screens.tap(((View) main.findViewById(R.id.main_layout).getParent()).findViewById(R.id.download_btn));
        Screens.waitFor(() -> BookShelfManager.getInstance().hasBookUniqueId(main, "b101"));
        // downloaded
        Screens.waitFor(() -> BookShelfManager.getInstance().getShelfDataById(main, "b101").getFlag());

        // Back returns from the purchase list to the shelf, which now holds a book and shows its
        // download status control.
        main.onBackPressed();
        Screens.waitFor(() -> main.findViewById(R.id.edit_download_status) != null && main.findViewById(R.id.edit_download_status).isShown());
        Screens.tap(main.findViewById(R.id.edit_download_status));
        Screens.waitFor(() -> main.findViewById(R.id.book_download_btn) != null);
        assertEquals("Steel Sky", ((TextView) main.findViewById(R.id.book_title)).getText().toString());
        // On a downloaded series this button leads to deletion, confirmed by the dialog below, not
        // to a new download.
        Screens.tap(main.findViewById(R.id.book_download_btn));
        // the download list asks in its own fragment manager before it deletes the series' files
        FragmentManager list = tab.findFragmentByTag(PurchasedBookDownloadEditFragment.class.getSimpleName()).getChildFragmentManager();
        // The dialog is polled in the list fragment's own child manager, where the list adds it.
        Screens.waitFor(() -> list.findFragmentByTag("CommonDialog") != null);
        Screens.tap(((DialogFragment) list.findFragmentByTag("CommonDialog")).getDialog().findViewById(R.id.ok_btn));
        // The flag turning false means the files are gone, while the shelf entry itself still
        // exists because getShelfDataById returns it.
        Screens.waitFor(() -> !BookShelfManager.getInstance().getShelfDataById(main, "b101").getFlag());
    }
}
