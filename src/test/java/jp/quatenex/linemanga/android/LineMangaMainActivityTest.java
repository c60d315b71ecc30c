package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 63: the free coins link (linemanga://freecoin) opens the offer wall page that the server names. */
@RunWith(RobolectricTestRunner.class)
public class LineMangaMainActivityTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void theFreeCoinsLinkOpensTheOfferWall() throws Exception {
        Screens.signIn();
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("linemanga://freecoin"))
                .setClassName(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class.getName()));
        // the bootstrap names the offer wall, as the launcher's does before a link can be followed
        Screens.waitFor(() -> !TextUtils.isEmpty(LineManga.getInstance().lastNoticeKey));
        Intent[] opened = new Intent[1];
        Screens.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            opened[0] = shadowOf(main).getNextStartedActivity();
            return opened[0] != null && WebViewActivity.class.getName().equals(opened[0].getComponent().getClassName());
        });
        assertEquals(Backend.shared().url() + "ad/offerwall", opened[0].getStringExtra("Url"));
    }
}
