package jp.quatenex.linemanga.android;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linemanga.android.data.Product;

import static org.junit.Assert.assertEquals;

/**
 * On the wait-shortening screen a reward video watched to its end (through the AMoAd
 * stand-in) is reported to api/video_reward/complete, which shortens the serial's wait.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortenChargeActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void aWatchedRewardVideoShortensTheWait() throws Exception {
        String token = Screens.signIn();
        // reading the free-by-waiting episode starts the serial's wait
        Screens.call("api/v2/periodic2/reserve", "book_id=e403", token);
        long waitUntil = waitUntil(token);
        // as PeriodicBookPurchaseManager starts it for the episode that waits
        Product product = new Product();
        product.id = "p4";
        ShortenChargeActivity screen = Robolectric.buildActivity(ShortenChargeActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShortenChargeActivity.class).putExtra("product", product).putExtra("book_id", "e403")).setup().get();
        Screens.waitFor(() -> screen.movieReward.isPrepared());
        // what the screen's watch button calls
        screen.startMovieReward();
        Screens.waitFor(() -> waitUntil(token) < waitUntil);
        assertEquals(2 * 3600, waitUntil - waitUntil(token));
    }

    /** The end of serial p4's wait, as the backend replacement has it for the member. */
    public static long waitUntil(String token) {
        try {
            return Screens.call("api/v2/product/periodic?id=p4", null, token).getAsJsonObject("result")
                    .getAsJsonObject("product").get("end_of_waiting_time").getAsLong();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
