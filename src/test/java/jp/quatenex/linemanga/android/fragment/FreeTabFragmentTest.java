package jp.quatenex.linemanga.android.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.RealTabHost;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.ui.SmallAdView;

import static org.robolectric.Shadows.shadowOf;

/** Job 61: the Free tab, the first screen, shows native ad cards from the ad server and counts their impression. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class FreeTabFragmentTest {
    @BeforeClass
    public static void startBackend() {
        Screens.startBackend();
    }

    @Test
    public void theFreeTabShowsTheAdCardsFromTheAdServer() throws Exception {
        Screens.signIn();
        // the LINE session that the login leaves, which the ad SDK is registered with
        LineSdkContextManager.getInstance().getAuthManager().onLoginResult(new AccessToken("U1001", "line", 0, null), null);
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        LineMangaMainActivity main = (LineMangaMainActivity) Screens.open(
                new Intent(RuntimeEnvironment.getApplication(), LineMangaMainActivity.class));
        SmallAdView[] card = new SmallAdView[1];
        // the tab asks for its ads 100 ms after its rows are drawn
        Screens.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            card[0] = find(main.getWindow().getDecorView());
            return card[0] != null && card[0].isShown()
                    && "New serial every Monday".equals(((TextView) card[0].findViewById(R.id.title)).getText().toString());
        });
        Screens.waitFor(() -> {
            try {
                return Screens.call("ad/counts", null, null).has("track:imp:free-top-1");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static SmallAdView find(View view) {
        if (view instanceof SmallAdView) {
            return (SmallAdView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SmallAdView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
