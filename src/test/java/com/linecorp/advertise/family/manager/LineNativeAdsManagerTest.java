package com.linecorp.advertise.family.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.linecorp.advertise.family.api.LineAdvertise;
import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineNativeAdsManagerTest {

    @Test
    public void theHomeCardGetsTwoAdsOnTheMainThread() throws Exception {
        Backend.shared();
        // as LineManga.registerAdvertise does
        LineAdvertise.init(RuntimeEnvironment.getApplication(), "token", "TW", "YOUR_ADVERTISE_APP_ID", "1.0");
        // as LapUtil.createAdsManager and HomeFragment do
        LineNativeAdsManager adsManager = new LineNativeAdsManager("l.YOUR_HOME_BOTTOM_SMALL_ID");
        List<Object[]> results = new ArrayList<>();
        adsManager.loadListener = (code, contents) -> results.add(new Object[] {code, contents});
        adsManager.load();

        long deadline = System.currentTimeMillis() + 20000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(ResultCode.SUCCESS, results.get(0)[0]);
        @SuppressWarnings("unchecked")
        List<LineAdvertiseContent> ads = (List<LineAdvertiseContent>) results.get(0)[1];
        assertEquals(List.of("home-bottom-1", "home-bottom-2"), List.of(ads.get(0).getContent(), ads.get(1).getContent()));
    }
}
