/*
 * Runs the coin check task and then BulkPurchaseTask as U1001 against a reset backend, each on the
 * thread-pool executor and awaited with get. The case checks the region and the starting balance
 * first. It then passes b103 and b102 out of volume order and checks that they come back with b102
 * first, both shelved, and that the final balance reflects their prices and bonus coins.
 */
package jp.quatenex.linemanga.android.task;

import android.app.Application;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import jp.quatenex.linemanga.android.AppSession;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.realm.BookShelfManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The coin check, then buying the chosen volumes of a series in volume order. */
@RunWith(RobolectricTestRunner.class)
public class BulkPurchaseTaskTest {

    private Application app;

    @BeforeClass
    public static void startBackend() {
        Backend.shared();
    }

    @Before
    public void setUp() {
        Backend.shared().reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void chosenVolumesAreBoughtInOrderAndShelved() throws Exception {
        AppSession.login("U1001");
        BulkPurchaseCheckCoinTask.CheckCoinResult check = new BulkPurchaseCheckCoinTask(app)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get().data;
        assertTrue(check.regionInfo.isServicingRegion());
        // The starting balance of 350 is the base for the balance arithmetic at the end.
        assertEquals(350, check.coinData.getTotalCoin());

        API api = new API(app);
        // b103 is passed before b102, so b102 coming first in the result shows the task reorders
        // them.
        List<Book> books = new ArrayList<>(Arrays.asList(api.getBookDetailV2("b103", false, false).getBook(),
                api.getBookDetailV2("b102", false, false).getBook()));
        // get blocks until the task is done, so the result is final here.
        AsyncResult<ResultList<Book>> result = new BulkPurchaseTask(app, books).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

        // No error and both volumes returned; after the payments and bonuses the balance ends at
        // 175.
        assertNull(result.error);
        assertEquals(2, result.data.size());
        assertEquals("b102", result.data.get(0).id);
        for (Book book : result.data) {
            assertTrue(BookShelfManager.getInstance().hasId(app, book.id));
        }
        // 90 + 100 coins paid, then the volumes' 5 + 10 bonus coins given
        assertEquals(350 - 90 - 100 + 5 + 10, api.getCoinData().getTotalCoin());
    }
}
