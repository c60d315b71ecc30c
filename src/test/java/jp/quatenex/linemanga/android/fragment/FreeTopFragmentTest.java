/*
 * Checks two parts of the analytics path. The first test counts linemanga.screen events at the
 * backend's tracking collector. One arrives after the main screen opens, none arrive while the
 * active network is removed, and the held one arrives after the network returns and the
 * connectivity broadcast is sent. The second test feeds scroll state changes straight to
 * NavBarHookRecycleViewScrollListener and records which scroll event callbacks fire.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.RealTabHost;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.ui.NavBarHookRecycleViewScrollListener;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Free tab's screen view reaches the tracking collector as a linemanga.screen
 * event; one logged offline waits and goes when the connectivity broadcast tells of the network.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class FreeTopFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void theScreenViewReachesTheCollectorAndAnOfflineOneGoesWhenTheNetworkReturns() throws Exception {
        Screens.signIn();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installs a package entry for Google Play services in the package manager shadow, so code
        // that checks for it finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class);
        Screens.open(start);
        // At least one screen event must reach the collector before the offline part takes its
        // count.
        Screens.waitFor(() -> screenEvents() > 0);

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The online network info is kept so the same object can be put back later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The pause lets events already sent land before the baseline count is taken.
        Thread.sleep(1500);
        int sent = screenEvents();
        Screens.open(start);
        // During the 2.5 s with no network the count must not move, so the new screen view is held
        // rather than sent.
        Thread.sleep(2500);
        assertEquals(sent, screenEvents());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The broadcast tells the app the network is back, after which the event held offline has
        // to reach the collector.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.waitFor(() -> screenEvents() > sent);
    }

    @Test
    public void draggingTheListStartsAScrollAndRestingEndsIt() {
        List<String> events = new ArrayList<>();
        // Constructed with 0. The top and bottom callbacks are left empty because only the scroll
        // events are recorded.
        NavBarHookRecycleViewScrollListener listener = new NavBarHookRecycleViewScrollListener(0) {
            @Override
            public void onTopReached() {
            }

            @Override
            public void onBottomReached() {
            }
        };
        listener.scrollEvent = new LineAnalyticsUtil.LineAnalyticsScrollEvent() {
            @Override
            public void onScrollStart() {
                events.add("start");
            }

            @Override
            public void onScrollEnd() {
                events.add("end");
            }
        };
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        // Dragging must fire onScrollStart and going idle must fire onScrollEnd, on a list with no
        // adapter or layout manager.
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_DRAGGING);
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(Arrays.asList("start", "end"), events);
    }

    // Returns the collector's linemanga.screen count from tracking/counts, treating a missing key
    // as 0.
    private static int screenEvents() {
        try {
            return Screens.call("tracking/counts", null, null).has("log:linemanga.screen")
                    ? Screens.call("tracking/counts", null, null).get("log:linemanga.screen").getAsInt() : 0;
        } catch (IOException e) {
            // The IOException is wrapped as unchecked so the method can be called inside waitFor
            // lambdas.
            throw new UncheckedIOException(e);
        }
    }
}
