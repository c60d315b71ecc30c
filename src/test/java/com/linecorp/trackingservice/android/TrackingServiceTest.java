package com.linecorp.trackingservice.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.TrackingCollector;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackingServiceTest {

    @Test
    public void screenEventsReachTheCollectorOnceTheAppIsShowing() throws Exception {
        TrackingCollector collector = new TrackingCollector();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tracking/", collector);
        server.start();
        System.setProperty("linemanga.tracking.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/tracking/");
        try {
            TrackingService.initialize(RuntimeEnvironment.getApplication(), "linemanga", TrackingServicePhase.RELEASE);
            Robolectric.buildActivity(Activity.class).setup();
            TrackingService.logEvent("linemanga.screen", Collections.singletonMap("screen", "home"));

            long deadline = System.currentTimeMillis() + 15000;
            while (collector.count("log:linemanga.screen") == 0 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(1, collector.count("log:linemanga.screen"));
            assertEquals(1, collector.count("event:S"));
            assertEquals(1, collector.count("event:R"));
        } finally {
            server.stop(0);
        }
    }
}
