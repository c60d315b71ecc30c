/*
 * Robolectric test that signs in, opens the my-menu deep link, taps the wish list entry and waits
 * until the home tab's WishListFragment reports a total count of one. It checks the first row's
 * title, taps the header's right-hand text and then a row's delete button, and confirms in the
 * deletionTip dialog. It ends when the empty view shows and the backend's wish list total is zero.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;

import static org.junit.Assert.assertEquals;

/** The wish list (my menu) shows the wished product and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class WishListFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void showsAndDeletesAWish() throws Exception {
        String token = Screens.signIn();
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://mymenu"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        Screens.waitFor(() -> main.findViewById(R.id.wish_list) != null);
        Screens.tap(main.findViewById(R.id.wish_list));
        Fragment[] wishes = new Fragment[1];
        // The wait reads the fragment's totalCount field, so it ends once the loaded count is one,
        // not merely once the fragment exists.
        Screens.waitFor(() -> (wishes[0] = main.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager()
                .findFragmentByTag("WishListFragment")) instanceof WishListFragment && ((WishListFragment) wishes[0]).totalCount == 1);
        WishListFragment list = (WishListFragment) wishes[0];
        ListView rows = list.getView().findViewById(R.id.list);
        // Row 0 is built from the fragment's adapter with the list as parent, independent of what
        // the list has laid out.
        assertEquals("Northern Lights", ((TextView) list.adapter.getView(0, null, rows).findViewById(R.id.title)).getText().toString());

        Screens.tap(list.getView().findViewById(R.id.header_right_text));
        Screens.tap(list.adapter.getView(0, null, rows).findViewById(R.id.delete_button));
        // The confirmation dialog is added to the child fragment manager after the tap, so the
        // test waits for it before tapping OK.
        Screens.waitFor(() -> list.getChildFragmentManager().findFragmentByTag("deletionTip") != null);
        Screens.tap(((DialogFragment) list.getChildFragmentManager().findFragmentByTag("deletionTip")).getDialog().findViewById(R.id.ok_btn));
        Screens.waitFor(() -> list.getView().findViewById(R.id.empty_view).isShown());
        // The deletion is checked on the backend as well as on the screen.
        assertEquals(0, Screens.call("api/wish_list2/list", null, token).getAsJsonObject("result").get("total_count").getAsInt());
    }
}
