package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.RealTabHost;
import jp.quatenex.linemanga.android.Screens;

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
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class);
        Screens.open(start);
        Screens.waitFor(() -> screenEvents() > 0);

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Thread.sleep(1500);
        int sent = screenEvents();
        Screens.open(start);
        Thread.sleep(2500);
        assertEquals(sent, screenEvents());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.waitFor(() -> screenEvents() > sent);
    }

    private static int screenEvents() {
        try {
            return Screens.call("tracking/counts", null, null).has("log:linemanga.screen")
                    ? Screens.call("tracking/counts", null, null).get("log:linemanga.screen").getAsInt() : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
