/*
 * Checks that the running Application is the app's singleton and is initialized, that an API built
 * through it after a login reaches the shared backend and answers as that member, and that
 * switching Wi-Fi off still leaves the app marked connected. The class setup obtains
 * Backend.shared() before any test, and the first test resets it so earlier state does not leak
 * in.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import jp.quatenex.linemanga.android.api.BootstrapApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The Application starts the app's HTTP stack on the server that the settings name. */
@RunWith(RobolectricTestRunner.class)
public class LineMangaTest {

    @BeforeClass
    public static void startBackend() {
        Backend.shared();
    }

    @Test
    public void startedAppTalksToTheConfiguredServerAsTheUser() throws Exception {
        Backend.shared().reset();
        assertSame(RuntimeEnvironment.getApplication(), LineManga.getInstance());
        assertTrue(LineManga.isInitialized());

        AppSession.login("U1001");
        BootstrapApi.BootstrapResponse bootstrap = LineManga.createApi(BootstrapApi.class).getBootStrap().execute().body();
        assertTrue(bootstrap.isValid());
        // The bootstrap goes through LineManga.createApi after AppSession.login, so its member id
        // shows which user the request was sent as; "U1001" is expected to be member 1.
        assertEquals(1, bootstrap.getResult().getMember().getId());
    }

    @Test
    public void mobileDataWithWifiSwitchedOffCountsAsConnected() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        LineManga.getInstance().onNetworkStateChanged();
        assertTrue(LineManga.getInstance().networkConnected);
    }
}
