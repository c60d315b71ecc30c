package jp.quatenex.linemanga.android.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.service.DownloadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book detail (deep link book/&lt;id&gt;) shows the volume and its top reviews, and its buy button buys it after the confirmation;
 * an episode of a serial opens the serial's detail instead.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void showsTheVolumeAndBuysIt() throws Exception {
        String token = Screens.signIn();
        // the system's part of binding the download service, which the bought book starts
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(null));
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://book/b102"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        Screens.waitFor(() -> main.findViewById(R.id.btn_detail_ex_base) != null && main.findViewById(R.id.btn_detail_ex_base).isShown());
        assertTrue(((TextView) main.findViewById(R.id.title)).getText().toString().endsWith("Steel Sky 2"));
        Screens.waitFor(() -> main.findViewById(R.id.review_list_empty).isShown()); // its top reviews came: none
        Screens.tap(main.findViewById(R.id.btn_detail_ex_base));
        DialogFragment confirm = (DialogFragment) Screens.shown(main, "CommonDialog");
        Screens.tap(confirm.getDialog().findViewById(R.id.ok_btn));
        Screens.waitFor(() -> BookShelfManager.getInstance().hasBookUniqueId(main, "b102"));
        assertEquals(265, Screens.call("api/coin/balance", null, token).getAsJsonObject("result").getAsJsonObject("coin").get("total_coin").getAsInt());
    }

    @Test
    public void anEpisodeOfASerialOpensTheSerialsDetail() throws Exception {
        Screens.signIn();
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://store"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        FragmentManager tab = main.getSupportFragmentManager().findFragmentByTag("store").getChildFragmentManager();
        Screens.waitFor(() -> tab.findFragmentById(R.id.fragment) != null);
        // a book detail opened by its id, as the end guide's recommendations open one: here Harbor Days' first episode
        main.showFragment(BookDetailFragment.newInstance("e401"));
        Screens.waitFor(() -> tab.findFragmentById(R.id.fragment) instanceof PeriodicProductDetailFragment);
    }
}
