package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import jp.quatenex.linemanga.android.RealTabHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the host's part only, it tests nothing. Under Robolectric it starts
 * the backend replacement of stubs/ on 127.0.0.1 (before the Application is created, so that the
 * app's settings point at it), lets Robolectric create the Application from the manifest, launches
 * the launcher activity (or the intent / deep link given as -Dstart.uri), follows the activities
 * that it starts, idles the main looper, prints the activity showing and writes a PNG of its window
 * to target/start.png. The screen is 480x800 dp, as the PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}, qualifiers = "w480dp-h800dp")
public class Start {
    /**
     * Before the Application exists (Robolectric creates it before each test, after this): starts
     * the backend replacement and points the app at it (Retrofit answers on the main looper as on
     * Android: the pom tells it java.vm.name Dalvik).
     */
    @BeforeClass
    public static void startBackend() {
        try {
            Class<?> backend = Class.forName("backend.Backend");
            Object server = backend.getMethod("start", int.class).invoke(null, 0);
            backend.getMethod("pointApp").invoke(server);
            System.out.println("backend replacement: " + backend.getMethod("url").invoke(server));
        } catch (ClassNotFoundException e) {
            System.out.println("backend replacement: not in the build yet");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        String uri = System.getProperty("start.uri", "");
        Intent intent;
        if (uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else if (uri.startsWith("intent:") || uri.startsWith("#Intent")) {
            intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        Activity activity = launch(intent);
        if (activity == null) {
            return;
        }
        // follow what the screens start (login forwards to the main screen, the main screen to
        // the startup screen and back), as a device would
        for (int hop = 0; hop < 10; hop++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            Activity started = launch(next);
            if (started == null) {
                break;
            }
            activity = started;
        }
        shadowOf(Looper.getMainLooper()).idle();
        activity = tap(activity, System.getProperty("start.taps", ""));
        System.out.println("showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView().getRootView();
        int width = 480;
        int height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }

    /**
     * -Dstart.taps=<view id entry names, comma-separated>: clicks those views in order on the
     * screen showing (or on a dialog it shows), as a user would, following the screens each tap
     * starts; a screen that finishes hands its result (if it was started for one) back to the
     * screen under it, which shows again.
     */
    private static Activity tap(Activity activity, String taps) throws InterruptedException {
        Deque<Activity> under = new ArrayDeque<>();
        Deque<Intent> startedWith = new ArrayDeque<>();
        Deque<Integer> requestCodes = new ArrayDeque<>();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // already followed above
        }
        for (String name : taps.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            View view = findView(activity, name.trim());
            if (view == null) {
                System.out.println("no view " + name.trim() + " on " + activity.getClass().getName());
                break;
            }
            System.out.println("tap: " + name.trim() + " on " + activity.getClass().getName());
            view.performClick();
            // follow until nothing has happened for 2 s (background work lands on the main looper)
            long quiet = System.currentTimeMillis();
            while (System.currentTimeMillis() - quiet < 2000) {
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
                if (next != null) {
                    shadowOf(activity).getNextStartedActivity();
                    Activity started = launch(next.intent);
                    if (started != null) {
                        under.push(activity);
                        startedWith.push(next.intent);
                        requestCodes.push(next.requestCode);
                        activity = started;
                    }
                    quiet = System.currentTimeMillis();
                } else if (activity.isFinishing() && !under.isEmpty()) {
                    Activity finished = activity;
                    activity = under.pop();
                    Intent request = startedWith.pop();
                    if (requestCodes.pop() >= 0) {
                        shadowOf(activity).receiveResult(request, shadowOf(finished).getResultCode(),
                                shadowOf(finished).getResultIntent());
                    }
                    quiet = System.currentTimeMillis();
                } else {
                    Thread.sleep(50);
                }
            }
        }
        return activity;
    }

    private static View findView(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            return null;
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i).findViewById(id);
            }
        }
        return activity.findViewById(id);
    }

    private static Activity launch(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(intent, 0);
            if (found.isEmpty()) {
                System.out.println("no activity in the manifest handles " + intent);
                return null;
            }
            component = new ComponentName(found.get(0).activityInfo.packageName,
                    found.get(0).activityInfo.name);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("not in the build yet: " + component.getClassName());
            return null;
        }
        System.out.println("launching: " + component.getClassName() + " " + intent);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, new Intent(intent).setComponent(component));
        // as a device does, a screen that finishes in onCreate is not started
        Activity activity = controller.create().get();
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return activity;
    }
}
