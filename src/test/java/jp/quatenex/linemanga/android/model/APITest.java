/*
 * Robolectric tests that call API methods against the in-process Backend, which is reset before
 * each test, followed by signing in member U1001 and building a new API. One test runs the region
 * check and reads the stored region and language from PrefUtils; the other buys book b102 and then
 * reads the coin history and the purchase history through BookApi. Resetting first keeps purchases
 * from one test out of the next.
 */
package jp.quatenex.linemanga.android.model;

import android.app.Application;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import backend.Backend;
import jp.quatenex.linemanga.android.AppSession;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.data.BuyHistory;
import jp.quatenex.linemanga.android.data.HistoryData;
import jp.quatenex.linemanga.android.data.RegionInfo;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The region check, the coin history and the purchase history. */
@RunWith(RobolectricTestRunner.class)
public class APITest {

    private Application app;
    private API api;

    @BeforeClass
    public static void startBackend() {
        Backend.shared();
    }

    @Before
    public void setUp() throws Exception {
        Backend.shared().reset();
        app = RuntimeEnvironment.getApplication();
        AppSession.login("U1001");
        api = new API(app);
    }

    @Test
    public void regionCheckStoresTheServicedRegion() throws Exception {
        RegionInfo region = api.updateRegion();
        // The region check both returns the region and stores its code and language in
        // preferences, read back below.
        assertTrue(region.isServicingRegion());
        assertEquals("TW", PrefUtils.getInstance(app).getLineMangaRegion());
        assertEquals("zh-Hant", PrefUtils.getInstance(app).getRegionLanguage());
    }

    @Test
    public void purchaseShowsInCoinAndPurchaseHistory() throws Exception {
        assertTrue(api.commitToBuy(api.getBookDetailV2("b102", false, false).getBook()).isSuccess());

        List<HistoryData> used = api.getCoinHistory(2, 1, null);
        assertEquals(1, used.size());
        // A single entry of 90 coins, the amount paid for b102.
        assertEquals(90, used.get(0).getCoinValue());

        // execute() runs the call synchronously and body() gives the parsed response, whose result
        // holds the history list.
        List<BuyHistory> bought = LineManga.createApi(BookApi.class).getPurchaseHistoryList(new HashMap<String, String>())
                .execute().body().getResult().getHistory();
        assertEquals(4, bought.size()); // with Steel Sky 1 and the two rentals bought before
    }
}
