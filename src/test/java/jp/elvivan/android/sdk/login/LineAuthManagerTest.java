package jp.elvivan.android.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.quatenex.line.android.LineSignInActivity;
import jp.quatenex.linemanga.android.api.LoginApi;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * LINE login as LoginActivity calls the SDK, through the LINE sign-in stand-in, ending at the
 * backend replacement's login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LineAuthManagerTest {

    private Backend backend;

    private Activity loginScreen;

    private final List<LineLoginFuture.ProgressOfLogin> ends = new ArrayList<>();

    @Before
    public void setUp() {
        backend = Backend.shared();
        backend.reset();
        LineSdkContextManager.initialize(RuntimeEnvironment.getApplication());
        loginScreen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void webLoginGetsATokenThatTheServerLogsInWith() throws Exception {
        LineAuthManager auth = LineSdkContextManager.getInstance().getAuthManager();
        auth.loginWithWeb(loginScreen).addFutureListener(future -> ends.add(future.getProgress()));
        LineSignInActivity signIn = openSignIn();
        ((EditText) layout(signIn).getChildAt(0)).setText("U1001");
        button(signIn, 0).performClick();
        awaitEnd();
        assertEquals(LineLoginFuture.ProgressOfLogin.SUCCESS, ends.get(0));

        AccessToken token = auth.getAccessToken();
        assertEquals("U1001", token.mid);
        assertTrue(token.expire > System.currentTimeMillis());
        LoginApi loginApi = new Retrofit.Builder().baseUrl(backend.url()).addConverterFactory(GsonConverterFactory.create())
                .build().create(LoginApi.class);
        LoginApi.LoginResponse.Result result = loginApi.login(token.accessToken, token.refreshToken, token.expire, token.mid, "test device", null)
                .execute().body().getResult();
        assertEquals(0, result.getErrorCode());

        Request verify = new Request.Builder().url(backend.url() + "api/line/oauth/verify")
                .header("X-LINE-MANGA-TOKEN", result.getLineMangaToken()).build();
        try (Response response = new OkHttpClient().newCall(verify).execute()) {
            assertFalse(response.body().string().contains("statusCode"));
        }
    }

    @Test
    public void cancellingTheSignInCancelsTheLoginAndKeepsNoToken() {
        LineAuthManager auth = LineSdkContextManager.getInstance().getAuthManager();
        auth.logout();
        auth.loginWithLineApp(loginScreen).addFutureListener(future -> ends.add(future.getProgress()));
        button(openSignIn(), 1).performClick();
        assertEquals(List.of(LineLoginFuture.ProgressOfLogin.CANCELED), ends);
        assertNull(auth.getAccessToken());
    }

    private LineSignInActivity openSignIn() {
        Intent intent = shadowOf(loginScreen).getNextStartedActivity();
        assertEquals(LineAuthManager.ACTION_LOGIN, intent.getAction());
        assertEquals(LineSignInActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(LineSignInActivity.class, intent).setup().get();
    }

    private static LinearLayout layout(LineSignInActivity signIn) {
        return (LinearLayout) shadowOf(signIn).getContentView();
    }

    /** Sign in (0) or Cancel (1). */
    private static Button button(LineSignInActivity signIn, int index) {
        return (Button) layout(signIn).getChildAt(1 + index);
    }

    private void awaitEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ends.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
