package com.linecorp.ads.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LineAdsSdkTest {

    @Test
    public void theOfferWallOpensForThePublisherAndHandsTheVideoResultToThePage() {
        Backend backend = Backend.shared();
        Application app = RuntimeEnvironment.getApplication();
        LineAdsSdk sdk = LineAdsSdk.getInstance();
        sdk.requestConnect(app, "key", "linemanga", "member-1", null);

        assertTrue(sdk.openOfferwall("member-1", "publisher-9", LineAdsSdk.ORIENTATION_PORTRAIT));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Offerwall.class.getName(), opened.getComponent().getClassName());
        assertEquals(backend.url() + "ad/sdk/offerwall", opened.getStringExtra("url"));
        assertTrue(opened.getStringExtra("query").contains("publisherid=publisher-9"));

        ActivityController<Offerwall> controller = Robolectric.buildActivity(Offerwall.class, opened).setup();
        Offerwall offerwall = controller.get();
        Bundle result = new Bundle();
        result.putString("operation", "playerview");
        result.putString("result", "true");
        result.putString("successCallback", "onVideoDone");
        result.putString("errorCallback", "onVideoFailed");
        offerwall.onActivityResult(PlayerView.PLAYER_VIEW_CODE, PlayerView.PLAYER_VIEW_CODE, new Intent().putExtras(result));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:onVideoDone(\"true\");", shadowOf(offerwall.webView).getLastLoadedUrl());
    }
}
