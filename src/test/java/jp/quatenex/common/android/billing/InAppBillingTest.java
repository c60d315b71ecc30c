package jp.quatenex.common.android.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService.PlayStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import jp.quatenex.common.android.billing.commons.LanguageTagBuilder;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;
import jp.quatenex.common.android.billing.google.db.BillingDBHelper;
import jp.quatenex.common.android.billing.google.iab3.Purchase;
import jp.quatenex.common.android.billing.google.model.ConfirmInfoGoogleV3;
import jp.quatenex.common.android.billing.google.model.PurchaseDbData;
import jp.quatenex.common.android.billing.google.util.PayloadUtil;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Buying coins as CoinPurchaseActivity does (initBilling at start, its shop handler reserving at
 * api/coin/charge, purchaseItem), against the backend replacement and the Google Play stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppBillingTest {

    private Backend backend;

    private String appToken;

    private Activity coinScreen;

    private final List<BillingResult> results = new ArrayList<>();

    /** CoinPurchaseActivity.ShopApiHandler's reservation, sent as ReserveMangaAPIImpl sends it. */
    private final BillingShopApiHandler shop = info -> {
        FormBody.Builder form = new FormBody.Builder().add("userHash", info.userHash).add("productId", info.productId)
                .add("appStoreCode", "GOOGLE").add("location", info.appstoreLocation).add("pgCode", info.pg.toString())
                .add("language", LanguageTagBuilder.build(info.locale));
        for (Map.Entry<String, String> entry : info.apiParam.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        JSONObject json = call(new Request.Builder().url(backend.url() + "api/coin/charge").post(form.build()));
        ReservationResult result = new ReservationResult();
        result.status = json.optInt("status");
        result.nhnOrderId = json.optString("orderId");
        result.confirmUrl = json.optString("confirmUrl");
        return result.confirmUrl.isEmpty() ? null : result;
    };

    @Before
    public void setUp() {
        backend = Backend.shared();
        backend.reset();
        PlayStore.reset();
        Application app = RuntimeEnvironment.getApplication();
        String lineToken = call(new Request.Builder().url(backend.url() + "line/token").post(new FormBody.Builder().add("user", "U1001").build()))
                .optString("access_token");
        appToken = call(new Request.Builder().url(backend.url() + "api/login/post").post(new FormBody.Builder()
                .add("access_token", lineToken).add("mid", "U1001").add("expire", "0").add("device_name", "test").build()))
                .optJSONObject("result").optString("line_manga_token");

        BillingManagerGooglePlugin.create();
        InAppBilling.initBilling(app);
        InAppBilling.setShopServer("SHOP_GOOGLE", shop);
        coinScreen = Robolectric.buildActivity(Activity.class).setup().get();
        await(() -> plugin().getIab3Helper().isSetupDone());
    }

    @After
    public void tearDown() {
        plugin().disposeIab();
    }

    @Test
    public void buyingCoinsEndsUnpaidAndSaysSo() {
        InAppBilling.purchaseItem(coinScreen, results::add, "SHOP_GOOGLE", coins());
        await(() -> !results.isEmpty());
        assertFalse(results.get(0).result);
        assertEquals(301, results.get(0).error.status);
        assertEquals("The payment was not made.", results.get(0).error.statusMessage);
        assertEquals(350, balance());
    }

    @Test
    public void aCancelledPurchaseSaysSoAndChargesNothing() {
        PlayStore.answerPurchasesWith(1);
        InAppBilling.purchaseItem(coinScreen, results::add, "SHOP_GOOGLE", coins());
        await(() -> !results.isEmpty());
        assertEquals(302, results.get(0).error.status);
        assertEquals("The purchase was cancelled.", results.get(0).error.statusMessage);
        assertEquals(350, balance());
    }

    @Test
    public void aPaidPurchaseLeftUnconfirmedIsConfirmedAndConsumedOnTheNextTry() throws Exception {
        // an earlier try: reserved, paid at Google Play, stored for confirmation, then cut off
        ReservationResult order = shop.reservePurchase(coins());
        PlayStore.grant(coinScreen.getPackageName(), "coin_100", PayloadUtil.makePayload("", order.nhnOrderId, order.confirmUrl, "3", true));
        Purchase paid = plugin().getPurchases().getPurchaseList().get(0);
        BillingDBHelper db = new BillingDBHelper(coinScreen);
        db.insertOrUpdate(new PurchaseDbData(new ConfirmInfoGoogleV3(order.confirmUrl, order.nhnOrderId, "", paid.getOriginalJson(),
                paid.getSignature(), PG.GOOGLE, "3", "coin_100", paid.getToken(), true), 3, System.currentTimeMillis()));

        InAppBilling.purchaseItem(coinScreen, results::add, "SHOP_GOOGLE", coins());
        await(() -> !results.isEmpty() && db.selectAll().isEmpty());
        assertEquals(122, results.get(0).error.status);
        assertEquals(450, balance());
        assertTrue(plugin().getPurchases().getPurchaseList().isEmpty());
    }

    /** What CoinPurchaseActivity buys for the 100-coin row. */
    private static PurchaseInfo coins() {
        PurchaseInfo info = new PurchaseInfo();
        info.productId = "coin_100";
        info.addApiParam("currency", "TWD");
        info.addApiParam("price", "30");
        info.locale = Locale.getDefault();
        info.pg = PG.GOOGLE;
        info.consumable = true;
        return info;
    }

    private static BillingManagerGooglePlugin plugin() {
        return (BillingManagerGooglePlugin) PG.GOOGLE.getPlugin();
    }

    private int balance() {
        return call(new Request.Builder().url(backend.url() + "api/coin/balance")).optJSONObject("result").optJSONObject("coin").optInt("total_coin");
    }

    private JSONObject call(Request.Builder request) {
        if (appToken != null) {
            request.header("X-LINE-MANGA-TOKEN", appToken);
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
