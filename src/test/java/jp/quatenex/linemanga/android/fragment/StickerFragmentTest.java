/*
 * Robolectric tests that sign in before each test, open a sticker deep link on the main activity
 * and wait, through the shown helper, for a tagged fragment inside a tab to list an item of the
 * expected class. The open helper keeps the activity in the main field, so later calls to shown
 * and the started-activity check use the same screen. One test opens the campaign, checks the
 * first sticker and clicks it to reach that sticker's book list; the other registers a package
 * with the shadow package manager and checks that clicking a sticker got opens a shop link.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.MissionSticker;
import jp.quatenex.linemanga.android.data.StickerHistoryData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sticker campaign (deep link sticker), a sticker's books, and the stickers got (deep link sticker_history). */
@RunWith(RobolectricTestRunner.class)
public class StickerFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Before
    public void signIn() throws Exception {
        Screens.signIn();
    }

    private LineMangaMainActivity main;

    /** Opens the deep link and waits for the fragment's list to hold the item. */
    private ListView open(String uri, String tab, String fragment, Class<?> item) throws Exception {
        main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        return shown(tab, fragment, R.id.list, item);
    }

    /**
     * Finds the fragment by tag in the tab's child fragment manager; list is a view id, not a
     * position.
     */
    private ListView shown(String tab, String fragment, int list, Class<?> item) {
        ListView[] rows = new ListView[1];
        Screens.waitFor(() -> {
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(tab).getChildFragmentManager().findFragmentByTag(fragment);
            // A missing fragment, or one with no view yet, gives null so the poll goes on instead
            // of throwing.
            rows[0] = shown == null || shown.getView() == null ? null : (ListView) shown.getView().findViewById(list);
            // Done only when at least one item lies outside the headers and footers and the first
            // such item is an instance of the expected class.
            return rows[0] != null && rows[0].getAdapter().getCount() > rows[0].getHeaderViewsCount() + rows[0].getFooterViewsCount()
                    && item.isInstance(rows[0].getAdapter().getItem(rows[0].getHeaderViewsCount()));
        });
        return rows[0];
    }

    @Test
    public void showsTheCampaignAndASticker() throws Exception {
        ListView stickers = open("linemanga://sticker", "store", "StickerFragment", MissionSticker.class);
        int first = stickers.getHeaderViewsCount();
        assertEquals("Steel Sky pilots", ((MissionSticker) stickers.getAdapter().getItem(first)).title);
        // performItemClick with a null view and id 0 still calls the list's item click listener
        // for that position.
        stickers.performItemClick(null, first, 0);

        ListView books = shown("store", "SeriesStickerFragment", R.id.booklist, BookDTO.class);
        assertEquals("b101", ((BookDTO) books.getAdapter().getItem(books.getHeaderViewsCount())).getBook().id);
        // The book list screen shows the sticker's title in its header text view.
        assertEquals("Steel Sky pilots", ((TextView) books.findViewById(R.id.texttitle1)).getText().toString());
    }

    @Test
    public void theStickersGotOpenTheShop() throws Exception {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.quatenex.line.android";
        // Registering the package with the shadow package manager makes it appear installed to the
        // app when the row is clicked.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
        ListView got = open("linemanga://sticker_history", "home", "StickerHistoryFragment", StickerHistoryData.class);
        got.performItemClick(null, got.getHeaderViewsCount(), 0);
        // Only the end of the data string is checked, leaving the scheme and host before it open.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("line/shop/sticker/s1"));
    }
}
