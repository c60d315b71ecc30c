/*
 * Runs two Robolectric checks of ApiCallback against the local Backend, which is reset before each
 * case. The first enqueues a real MemberApi call with a stored token the backend refuses, then
 * expects a LogoutActivity start instead of a failure callback. The second feeds hand-built 503
 * error bodies straight into onResponse and collects the ServerActionEvents posted on the default
 * EventBus.
 */
package jp.quatenex.linemanga.android.network;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import de.greenrobot.event.EventBus;
import jp.quatenex.linemanga.android.Screens;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LogoutActivity;
import jp.quatenex.linemanga.android.api.MemberApi;
import jp.quatenex.linemanga.android.eventbus.ServerActionEvent;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A refused token logs out (the logout screen drops the token); and the server's update and maintenance answers. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallbackTest {

    private Application app;

    @BeforeClass
    public static void startBackend() {
        // Called once per class so the shared backend exists before any case runs; each case then
        // clears it in setUp.
        Backend.shared();
    }

    @Before
    public void setUp() {
        // The reset comes first so each case starts from the backend's initial data, not from
        // state left by an earlier case.
        Backend.shared().reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void refusedTokenLogsTheUserOut() throws Exception {
        PrefUtils.getInstance(app).setToken("not-a-token");
        final List<String> failures = new ArrayList<>();
        // Only failure is overridden, and it records the status; the empty list checked later
        // proves the refused-token path never reaches this hook.
        LineManga.createApi(MemberApi.class).getMemberHash().enqueue(new ApiCallback<MemberApi.MemberHashResponse>() {
            @Override
            public void failure(ApiResponse apiResponse) {
                failures.add(String.valueOf(apiResponse.getStatus()));
            }
        });
        final Intent[] started = new Intent[1];
        // The call completes asynchronously, so the case polls until Robolectric records a started
        // activity; the one-element array carries the intent out of the lambda, which can only
        // capture effectively final locals.
        Screens.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LogoutActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(0, failures.size());
        // Building the logout activity from the captured intent and running it through setup is
        // what clears the token checked on the next line.
        Robolectric.buildActivity(LogoutActivity.class, started[0]).setup();
        assertNull(PrefUtils.getInstance(app).getToken());
    }

    @Test
    public void updateAndMaintenanceAnswersBecomeServerActions() {
        // The subscriber stays on the default bus only for the loop; unregistering in finally
        // keeps a failing onResponse from leaving it attached for later cases.
        Subscriber subscriber = new Subscriber();
        List<String> actions = subscriber.actions;
        EventBus.getDefault().register(subscriber);
        try {
            // Three codes go through the same callback, but only the first two are expected to
            // become server actions; 10004 is expected to post nothing.
            for (String code : new String[]{"990001", "990002", "10004"}) {
                // The body nests error_code and message under error, and the message is m plus the
                // code, so the recorded text for 990001 reads 990001 m990001.
                ResponseBody body = ResponseBody.create(MediaType.parse("application/json"),
                        "{\"error\":{\"error_code\":\"" + code + "\",\"message\":\"m" + code + "\"}}");
                // An anonymous subclass with no overrides is called directly with a null Call and
                // a 503 error Response, so onResponse's error handling runs without any network.
                new ApiCallback<ApiResponse>() {
                }.onResponse(null, Response.<ApiResponse>error(503, body));
            }
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        // The two events must already be delivered by the time unregister runs, and in posting
        // order.
        assertEquals(2, actions.size());
        assertEquals("990001 m990001", actions.get(0));
        assertEquals("990002 m990002", actions.get(1));
    }

    /** Receives the server actions that the callback posts. */
    public static class Subscriber {
        final List<String> actions = new ArrayList<>();

        /**
         * EventBus 2 finds this handler by its onEvent name and its ServerActionEvent parameter;
         * it joins actionId and message with a space.
         */
        public void onEvent(ServerActionEvent event) {
            actions.add(event.actionId + " " + event.message);
        }
    }
}
