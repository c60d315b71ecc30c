/*
 * Runs the client's ad request against the shared local backend under Robolectric, and counts
 * through the backend's ad/counts endpoint how many requests really reached the server. fetch
 * turns the callback into a future and waits at most 20 seconds, so a callback that never fires
 * fails the test instead of hanging it. One test checks that a second fetch inside the interval is
 * not sent; the other checks that an expired stored ad is passed over.
 */
package com.linecorp.advertise.family.delivery.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.model.AdMetadata;
import com.linecorp.advertise.family.delivery.storage.sqlite.AdDao;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.json.JSONObject;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientRequestTest {
    private Backend backend;
    private DeliveryComponents components;

    @Before
    public void setUp() {
        backend = Backend.shared();
        components = new DeliveryComponents(RuntimeEnvironment.getApplication());
    }

    private int count(String key) throws Exception {
        try (Scanner in = new Scanner(new URL(backend.url() + "ad/counts").openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body; optInt gives 0 for a key never counted.
            return new JSONObject(in.useDelimiter("\\A").next()).optInt(key);
        }
    }

    private Object[] fetch(String key, int count) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        new ClientRequest(components, key).fetchContents(count, null, false, 0,
                (code, contents) -> result.complete(new Object[] {code, contents}));
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void aSecondRequestInsideTheIntervalIsNotSent() throws Exception {
        String freeTop = "l.YOUR_FREE_TOP_SMALL_ID";
        assertEquals(ResultCode.SUCCESS, fetch(freeTop, 2)[0]);
        // both stored ads are used up; cf.minInterval (60 s) holds the next request back
        assertEquals(ResultCode.FAIL_2004, fetch(freeTop, 2)[0]);
        // A count of 1 after two fetches proves the second fetch was answered without a request.
        assertEquals(1, count("request:" + freeTop));
    }

    @Test
    public void anExpiredStoredAdIsSkipped() throws Exception {
        String key = "l.UNKNOWN_TO_THE_SERVER";
        // Worked numbers: the ad was stored two hours ago, 7200 s, with exp 3600, so it is past
        // its life when fetched.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
        new AdDao(components.database).insertAds(new AdMetadata(key, null, 1, false, 0),
                "{\"rid\":\"old\",\"t\":" + twoHoursAgo + ",\"cf\":{},\"ads\":[{\"uaid\":\"stale\",\"exp\":3600}]}",
                twoHoursAgo);
        Object[] result = fetch(key, 1);
        // the stale ad is passed over and the server has nothing for this key
        assertEquals(ResultCode.FAIL_1004, result[0]);
        // One request shows the client went to the server instead of serving the stale ad.
        assertEquals(1, count("request:" + key));
    }
}
