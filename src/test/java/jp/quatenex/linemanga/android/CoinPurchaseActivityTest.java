/*
 * Exercises coin buying on CoinPurchaseActivity. Before each test the member signs in, PlayStore
 * is reset, and the screen opens and waits until both the coin table and the billing helper are
 * ready. Purchases start by tapping the 100-coin row, and the outcome is judged by the latest
 * toast and by the server balance read through the balance endpoint. The last test plants a
 * purchase that was reserved, paid and stored in the billing database but never confirmed, then
 * checks that the next attempt completes it.
 */
package jp.quatenex.linemanga.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService.PlayStore;

import java.util.HashMap;

import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.ReserveMangaAPIImpl;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;
import jp.quatenex.common.android.billing.google.db.BillingDBHelper;
import jp.quatenex.common.android.billing.google.iab3.Purchase;
import jp.quatenex.common.android.billing.google.model.ConfirmInfoGoogleV3;
import jp.quatenex.common.android.billing.google.model.PurchaseDbData;
import jp.quatenex.common.android.billing.google.util.PayloadUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying coins on the coin screen, against the backend replacement and the Google Play
 * stand-in, which takes no payment.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinPurchaseActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    /**
     * Access token of the member signed in before each test, used for the balance queries.
     */
    private String token;

    private CoinPurchaseActivity activity;

    @Before
    public void open() throws Exception {
        token = Screens.signIn();
        PlayStore.reset();
        activity = Robolectric.buildActivity(CoinPurchaseActivity.class).setup().get();
        // A purchase needs both the coin rows and a finished billing setup, so the test waits for
        // both before any tap.
        Screens.waitFor(() -> activity.coinTableAdapter.getCount() > 0
                && ((BillingManagerGooglePlugin) PG.GOOGLE.getPlugin()).getIab3Helper().isSetupDone());
    }

    /** Taps the price of the 100-coin package (after the free coins row when it shows). */
    private void buyHundredCoins() {
        ListView list = activity.findViewById(R.id.coinlist);
        int first = activity.coinTableAdapter.getItem(0).isBonusCoin ? 1 : 0;
        // The row view is built directly from the adapter, so the tap does not depend on the list
        // being laid out.
        Screens.tap(activity.coinTableAdapter.getView(first, null, list).findViewById(R.id.coin_button));
    }

    private int coins() throws Exception {
        // Reads result.coin.total_coin from the balance response, using the test's token.
        return Screens.call("api/coin/balance", null, token).getAsJsonObject("result").getAsJsonObject("coin").get("total_coin").getAsInt();
    }

    @Test
    public void buyingCoinsEndsUnpaidAndSaysSo() throws Exception {
        buyHundredCoins();
        Screens.waitFor(() -> "The payment was not made.".equals(ShadowToast.getTextOfLatestToast()));
        // The balance stays at the 350 the member starts with, and the PAY_USER preference is not
        // set.
        assertEquals(350, coins());
        assertFalse(PrefUtils.getInstance(activity).getBooleanPref("PAY_USER"));
    }

    @Test
    public void aCancelledPurchaseSaysSo() throws Exception {
        // Makes PlayStore answer purchase requests with response code 1, which the screen reports
        // as a cancellation.
        PlayStore.answerPurchasesWith(1);
        buyHundredCoins();
        Screens.waitFor(() -> "The purchase was cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(350, coins());
    }

    @Test
    public void aPaidPurchaseLeftUnconfirmedIsConfirmedAndConsumedOnTheNextTry() throws Exception {
        // an earlier try: reserved, paid at Google Play, stored for confirmation, then cut off
        HashMap<String, String> params = new HashMap<>();
        params.put("productId", "coin_100");
        // The reservation gives the order id and confirm URL that both the payload and the stored
        // record carry, so they match the pending order.
        ReservationResult order = new ReserveMangaAPIImpl(activity).reservePurchase(params);
        // Grants coin_100 to the app with a payload built from the reservation, so the billing
        // manager lists it as owned just below.
        PlayStore.grant(activity.getPackageName(), "coin_100", PayloadUtil.makePayload("", order.nhnOrderId, order.confirmUrl, "3", true));
        Purchase paid = activity.billingManager.getPurchases().getPurchaseList().get(0);
        BillingDBHelper db = new BillingDBHelper(activity);
        // The stored confirmation data carries the purchase's JSON, signature and token, recording
        // it as a paid try that is still waiting for confirmation.
        db.insertOrUpdate(new PurchaseDbData(new ConfirmInfoGoogleV3(order.confirmUrl, order.nhnOrderId, "", paid.getOriginalJson(),
                paid.getSignature(), PG.GOOGLE, "3", "coin_100", paid.getToken(), true), 3, System.currentTimeMillis()));

        buyHundredCoins();
        // An empty billing table shows that the stored record was confirmed and removed.
        Screens.waitFor(() -> db.selectAll().isEmpty());
        assertEquals("An earlier purchase is still being completed. Please try again in a moment.", ShadowToast.getTextOfLatestToast());
        // 450 is the starting 350 plus the 100 coins of the earlier purchase, and the new tap adds
        // none.
        assertEquals(450, coins());
        // An empty purchase list shows the earlier purchase was consumed.
        assertTrue(activity.billingManager.getPurchases().getPurchaseList().isEmpty());
    }
}
