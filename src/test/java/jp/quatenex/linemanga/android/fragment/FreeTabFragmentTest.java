package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.RealTabHost;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.ui.CustomItemViewType;
import jp.quatenex.linemanga.android.ui.SmallAdView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Free tab, the first screen, and the Home tab show native ad cards from the ad server
 * and count their impression; the Free tab shows them again after a round of the other tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class FreeTabFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void theFreeAndHomeTabsShowTheAdCardsFromTheAdServer() throws Exception {
        Screens.signIn();
        // the LINE session that the login leaves, which the ad SDK is registered with
        LineSdkContextManager.getInstance().getAuthManager().onLoginResult(new AccessToken("U1001", "line", 0, null), null);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class));
        waitForCard(main, "New serial every Monday", "free-top-1");
        // Home, Store, Bookshelf and back to Free: leaving a tab pauses its ads, which releases
        // the ad library's shared image cache
        for (int tab : new int[] {0, 2, 3, 1}) {
            Screens.tap(main.tabHost.getTabWidget().getChildTabViewAt(tab));
            if (tab == 0) {
                waitForCard(main, "New serial every Monday", "home-top-1");
            }
        }
        waitForCard(main, "New serial every Monday", "free-top-1");
    }

    /** Waits until a shown ad card has the title and the ad server has counted the ad's impression. */
    private static void waitForCard(LineMangaMainActivity main, String title, String uaid) {
        // the tab asks for its ads 100 ms after its rows are drawn
        Screens.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // scrolls down to the tab's first ad row, as a user does
            RecyclerView list = main.findViewById(R.id.recycler_view);
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                if (list.getAdapter().getItemViewType(i) == CustomItemViewType.LAP.value) {
                    ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
            SmallAdView card = find(main.getWindow().getDecorView());
            return card != null && title.equals(((TextView) card.findViewById(R.id.title)).getText().toString());
        });
        Screens.waitFor(() -> {
            try {
                return Screens.call("ad/counts", null, null).has("track:imp:" + uaid);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The ad card shown: its pair shows once both ads' images have loaded. */
    private static SmallAdView find(View view) {
        if (view instanceof SmallAdView && ((SmallAdView) view).sponsoredContainer.isShown()) {
            return (SmallAdView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SmallAdView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
