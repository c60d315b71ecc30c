package com.linecorp.advertise.family.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.linecorp.advertise.family.api.BlockListener;
import com.linecorp.advertise.family.api.LineAdvertise;
import com.linecorp.advertise.family.api.OnAdResultListener;
import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.ui.BigAdView;
import jp.quatenex.linemanga.android.utils.LineAdvertiseHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineNativeAdsManagerTest {

    @Test
    public void theHomeCardShowsTheFirstOfTwoAdsAndCountsItsImpression() throws Exception {
        Backend.shared();
        // as LineManga.registerAdvertise does
        LineAdvertise.init(RuntimeEnvironment.getApplication(), "token", "TW", "YOUR_ADVERTISE_APP_ID", "1.0");
        // as LapUtil.createAdsManager and HomeFragment do
        LineNativeAdsManager adsManager = new LineNativeAdsManager("l.YOUR_HOME_BOTTOM_SMALL_ID");
        List<Object[]> results = new ArrayList<>();
        adsManager.loadListener = (code, contents) -> results.add(new Object[] {code, contents});
        adsManager.load();
        await(() -> !results.isEmpty());
        assertEquals(ResultCode.SUCCESS, results.get(0)[0]);
        @SuppressWarnings("unchecked")
        List<LineAdvertiseContent> ads = (List<LineAdvertiseContent>) results.get(0)[1];
        assertEquals(List.of("home-bottom-1", "home-bottom-2"), List.of(ads.get(0).getContent(), ads.get(1).getContent()));

        // as LapUtil.createBigAdView and bindBigAd do
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BigAdView bigAdView = new BigAdView(activity);
        bigAdView.advertiseHelper = new LineAdvertiseHelper();
        LayoutInflater.from(activity).inflate(jp.linebd.lbdmanga.R.layout.view_big_ad, bigAdView, true);
        bigAdView.container = bigAdView.findViewById(R.id.adContainer);
        activity.setContentView(bigAdView);
        bigAdView.advertiseHelper.bindAdView(bigAdView, ads.get(0), new BlockListener() {});
        bigAdView.adView = bigAdView.findViewById(R.id.lineAdView);
        List<Boolean> shown = new ArrayList<>();
        bigAdView.setOnAdResultListener(new OnAdResultListener() {
            @Override
            public void onSuccess() {
                bigAdView.container.setVisibility(View.VISIBLE);
                shown.add(true);
            }

            @Override
            public void onFailure() {
                shown.add(false);
            }
        });
        await(() -> !shown.isEmpty());
        assertFalse(shown.contains(false));
        assertEquals("New serial every Monday", ((TextView) bigAdView.findViewById(R.id.title)).getText().toString());
        await(() -> impressions("home-bottom-1") > 0);
    }

    private static int impressions(String uaid) {
        try (Scanner in = new Scanner(new URL(Backend.shared().url() + "ad/counts").openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).optInt("track:imp:" + uaid);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, done.getAsBoolean());
    }
}
