package com.linecorp.trackingservice.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.json.JSONObject;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingServiceTest {

    @Test
    public void screenEventsReachTheCollectorAndEventsHeldOfflineGoWhenTheConnectionReturns() throws Exception {
        Backend backend = Backend.shared();
        TrackingService.initialize(RuntimeEnvironment.getApplication(), "linemanga", TrackingServicePhase.RELEASE);
        Robolectric.buildActivity(Activity.class).setup();
        TrackingService.logEvent("linemanga.screen", Collections.singletonMap("screen", "home"));

        long deadline = System.currentTimeMillis() + 15000;
        JSONObject counts = counts(backend);
        while (counts.optInt("log:linemanga.screen") == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            counts = counts(backend);
        }
        assertEquals(1, counts.optInt("log:linemanga.screen"));
        assertEquals(1, counts.optInt("event:S"));
        assertEquals(1, counts.optInt("event:R"));

        // job 72: offline, events wait; the connectivity broadcast sends them
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TrackingService.logEvent("linemanga.click", Collections.singletonMap("target", "offline"));
        Thread.sleep(2000);
        assertEquals(0, counts(backend).optInt("log:linemanga.click"));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deadline = System.currentTimeMillis() + 15000;
        while (counts(backend).optInt("log:linemanga.click") == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, counts(backend).optInt("log:linemanga.click"));
    }

    private static JSONObject counts(Backend backend) throws Exception {
        try (Scanner in = new Scanner(new URL(backend.url() + "tracking/counts").openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
