package start;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quatenex.linemanga.android.RealTabHost;
import jp.quatenex.linemanga.android.viewer.LineMangaNovelViewerActivityTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the host's part only, it tests nothing. Under Robolectric it starts
 * the backend replacement of stubs/ on 127.0.0.1 (before the Application is created, so that the
 * app's settings point at it), lets Robolectric create the Application from the manifest, launches
 * the launcher activity (or the intent / deep link given as -Dstart.uri), follows the activities
 * that it starts, prints the activity showing and writes a PNG of its window to target/start.png.
 * The screen is 480x800 dp, as the PNG. It plays the device's part: the main looper's clock moves
 * with real time, the app's own services run (Services below), the storage has room, and there is
 * no GL display (Robolectric has no EGL), as LineMangaNovelViewerActivityTest has it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class, Start.Services.class, Start.Screens.class,
        LineMangaNovelViewerActivityTest.NoGlDisplay.class},
        instrumentedPackages = "com.talbeza.android.nfbookreader", qualifiers = "w480dp-h800dp")
public class Start {
    private static final Deque<Activity> under = new ArrayDeque<>();
    private static final Deque<Intent> startedWith = new ArrayDeque<>();
    private static final Deque<Integer> requestCodes = new ArrayDeque<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
    private static final Map<Activity, String> states = new LinkedHashMap<>();
    private static final Set<Activity> relaunches = new LinkedHashSet<>();
    private static long clock = System.currentTimeMillis();
    private static Bitmap display;

    /**
     * Before the Application exists (Robolectric creates it before each test, after this): starts
     * the backend replacement and points the app at it (Retrofit answers on the main looper as on
     * Android: the pom tells it java.vm.name Dalvik).
     */
    @BeforeClass
    public static void startBackend() {
        Backend server = Backend.shared();
        System.out.println("backend replacement: " + server.url());
    }

    @Test
    public void start() throws Exception {
        // a device's storage, 4 GB with half of it free (Robolectric reports none)
        ShadowStatFs.registerStats("/", 1_000_000, 500_000, 500_000);
        // a device's media player takes a call in a state that forbids it as an error and goes on
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        // the manifest's permissions, all of them install-time ones, are granted at install
        Application installed = RuntimeEnvironment.getApplication();
        shadowOf(installed).grantPermissions(installed.getPackageManager()
                .getPackageInfo(installed.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // the user touches the screen: its windows are in touch mode
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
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
        activity = follow(activity);
        activity = tap(activity, System.getProperty("start.taps", ""));
        System.out.println("showing: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView().getRootView();
        int width = 480;
        int height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // the dialogs that the screen shows, each its own window over it, dimmed, centred
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == activity) {
                View window = dialog.getWindow().getDecorView();
                window.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                int left = (width - window.getMeasuredWidth()) / 2;
                int top = (height - window.getMeasuredHeight()) / 2;
                window.layout(left, top, left + window.getMeasuredWidth(), top + window.getMeasuredHeight());
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate(left, top);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
    }

    /**
     * -Dstart.taps=<view id entry names or texts shown, comma-separated>: clicks those views (or
     * list items) in order on the screen showing (or on a dialog it shows), as a user would
     * (<id name>=<text> types the text into that field instead, BACK presses Back),
     * following the screens each tap starts; a screen that finishes hands its result (if it was
     * started for one) back to the screen under it, which shows again.
     */
    private static Activity tap(Activity activity, String taps) throws InterruptedException {
        for (String name : taps.split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            if (name.trim().matches("@\\d+:\\d+")) {
                // a tap at that point of the screen (x:y, in dp from its top left)
                System.out.println("tap: " + name.trim() + " on " + activity.getClass().getName());
                String[] point = name.trim().substring(1).split(":");
                touch(activity.getWindow().getDecorView(), Integer.parseInt(point[0]), Integer.parseInt(point[1]));
                activity = follow(activity);
                continue;
            }
            if (name.trim().equals("BACK")) {
                System.out.println("back on " + activity.getClass().getName());
                activity.onBackPressed();
                activity = follow(activity);
                continue;
            }
            String[] typed = name.split("=", 2);
            View view = findView(activity, typed[0].trim());
            if (view == null) {
                System.out.println("no view " + typed[0].trim() + " on " + activity.getClass().getName());
                break;
            }
            if (typed.length > 1) {
                System.out.println("type: " + name.trim() + " on " + activity.getClass().getName());
                ((TextView) view).setText(typed[1]);
                continue;
            }
            System.out.println("tap: " + name.trim() + " on " + activity.getClass().getName());
            click(view);
            activity = follow(activity);
        }
        return activity;
    }

    /**
     * Follows the screens started and finished until nothing has happened for 2 s, while the main
     * looper's clock moves with real time (background work lands on the main looper). As on a
     * device, a covered screen is paused and stopped, and restarted when it shows again; a
     * finished one is destroyed; a single-task screen that runs gets the intent, and the screens
     * above it close; a screen recreated is relaunched, one relaunch after another, and its new
     * instance followed.
     */
    private static Activity follow(Activity activity) throws InterruptedException {
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 2000) {
            step();
            frame(activity);
            ShadowActivity.IntentForResult next = relaunches.isEmpty() ? shadowOf(activity).getNextStartedActivityForResult() : null;
            if (!relaunches.isEmpty()) {
                Activity old = relaunches.iterator().next();
                relaunches.remove(old);
                if (controllers.containsKey(old)) {
                    System.out.println("relaunching: " + old.getClass().getName());
                    ActivityController<? extends Activity> controller = controllers.remove(old);
                    Activity renewed = controller.recreate().get();
                    controllers.put(renewed, controller);
                    states.put(renewed, states.remove(old));
                    List<Activity> stack = new ArrayList<>(under);
                    stack.replaceAll(screen -> screen == old ? renewed : screen);
                    under.clear();
                    under.addAll(stack);
                    activity = activity == old ? renewed : activity;
                }
                quiet = System.currentTimeMillis();
            } else if (next != null) {
                shadowOf(activity).getNextStartedActivity();
                Activity running = singleTask(next.intent, activity);
                if (running != null) {
                    while (activity != running) {
                        close(activity);
                        activity = under.pop();
                        startedWith.pop();
                        requestCodes.pop();
                    }
                    System.out.println("new intent: " + activity.getClass().getName() + " " + next.intent);
                    controllers.get(activity).newIntent(next.intent);
                    show(activity);
                } else {
                    hide(activity, false);
                    Activity started = launch(next.intent);
                    if (started != null) {
                        hide(activity, true);
                        under.push(activity);
                        startedWith.push(next.intent);
                        requestCodes.push(next.requestCode);
                        activity = started;
                    } else {
                        show(activity);
                    }
                }
                quiet = System.currentTimeMillis();
            } else if (activity.isFinishing() && !under.isEmpty()) {
                Activity finished = activity;
                hide(finished, false);
                activity = under.pop();
                Intent request = startedWith.pop();
                if (requestCodes.pop() >= 0) {
                    shadowOf(activity).receiveResult(request, shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                }
                if (!activity.isFinishing()) {
                    show(activity);
                }
                close(finished);
                quiet = System.currentTimeMillis();
            } else {
                Thread.sleep(50);
            }
        }
        return activity;
    }

    /** The running instance, on screen or under it, of a single-task screen that the intent starts. */
    private static Activity singleTask(Intent intent, Activity top) {
        ComponentName component = resolve(intent);
        try {
            if (component == null || RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(component, 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        List<Activity> shown = new ArrayList<>(under);
        shown.add(0, top);
        for (Activity activity : shown) {
            if (activity.getClass().getName().equals(component.getClassName()) && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Pauses a screen that another covers or that finished, and stops it once it is covered. */
    private static void hide(Activity activity, boolean covered) {
        String state = states.get(activity);
        if ("resumed".equals(state)) {
            controllers.get(activity).pause();
            states.put(activity, "paused");
        }
        if (covered && "paused".equals(states.get(activity))) {
            controllers.get(activity).stop();
            states.put(activity, "stopped");
        }
    }

    private static void show(Activity activity) {
        if ("stopped".equals(states.get(activity))) {
            controllers.get(activity).restart();
        }
        if (!"created".equals(states.get(activity))) {
            controllers.get(activity).resume();
            states.put(activity, "resumed");
        }
    }

    private static void close(Activity activity) {
        hide(activity, true);
        controllers.remove(activity).destroy();
        states.remove(activity);
    }

    /** Draws a frame of the screen's window, as the device's display does, into one reused buffer. */
    private static void frame(Activity activity) {
        View window = activity.getWindow().getDecorView();
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            if (display == null || display.getWidth() != window.getWidth() || display.getHeight() != window.getHeight()) {
                display = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            }
            window.draw(new Canvas(display));
        }
    }

    /** Moves the main looper's clock on by the real time passed, running what falls due. */
    private static void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
        clock = now;
        Services.stopStopped();
    }

    /**
     * The shown view of that id name, or else showing that text, on the topmost dialog or the
     * screen; a text further down the screen's lists is scrolled to, as a user does, until they end.
     */
    private static View findView(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        do {
            for (View root : roots) {
                View view = shown(root, id, name);
                if (view != null) {
                    return view;
                }
            }
        } while (id == 0 && scrollDown(activity.getWindow().getDecorView()));
        return null;
    }

    /**
     * Scrolls each shown list that goes on further down by half its height, as a finger does;
     * false if none moved.
     */
    private static boolean scrollDown(View view) {
        boolean scrolled = false;
        if (view.isShown() && view.canScrollVertically(1)) {
            List<Object> before = position(view);
            if (view instanceof AbsListView) {
                ((AbsListView) view).scrollListBy(view.getHeight() / 2);
            } else {
                view.scrollBy(0, view.getHeight() / 2);
            }
            scrolled = !before.equals(position(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scrolled |= scrollDown(((ViewGroup) view).getChildAt(i));
        }
        return scrolled;
    }

    /** Where a list stands: its scroll, and its first child with that child's top. */
    private static List<Object> position(View view) {
        View first = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 ? ((ViewGroup) view).getChildAt(0) : view;
        return Arrays.asList(view.getScrollY(), first, first.getTop());
    }

    /** The first shown view of that id (or, for id 0, text) in the tree, as a user sees it. */
    private static View shown(View view, int id, String text) {
        if (view.isShown() && (id != 0 ? view.getId() == id
                : view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger's down and up at that point of the window. */
    private static void touch(View window, int x, int y) {
        float density = window.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x * density, y * density, 0);
            window.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Clicks the view, or else the innermost view or list item that holds it and takes clicks (a
     * tab's text passes the touch on to its tab), as on a device.
     */
    private static void click(View view) {
        for (View item = view; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.hasOnClickListeners()) {
                item.performClick();
                return;
            }
            if (item.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    private static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            return null;
        }
        return new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    private static Activity launch(Intent intent) {
        ComponentName component = resolve(intent);
        if (component == null) {
            System.out.println("no activity in the manifest handles " + intent);
            return null;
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
        controllers.put(activity, controller);
        states.put(activity, "created");
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            states.put(activity, "resumed");
        }
        return activity;
    }

    /**
     * The system's part for a screen, as Android plays it: Back on it ends in its own finish(),
     * overrides included; recreate() asks for a relaunch, which follow() runs in its turn.
     */
    @Implements(Activity.class)
    public static class Screens extends ShadowActivity {
        @Implementation
        protected void onBackPressed() {
            realActivity.finish();
        }

        @Implementation
        protected void recreate() {
            relaunches.add(realActivity);
        }
    }

    /**
     * The system's part for the app's own services, as Android plays it: a startService, or a
     * binding with BIND_AUTO_CREATE, creates the service once; onStartCommand runs for each
     * startService; each binding gets the binder that the service's onBind gives for its intent, a
     * binding made before its service runs (flag 0) when the service is created; a service that is
     * stopped and has no binding that keeps it, or whose last such binding goes while it is not
     * started, is destroyed, and its bindings are told so (disconnected, then dead); unbinding a
     * dead one does nothing more. The system lists the running ones. Other services (Google
     * Play's) stay Robolectric's.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        private static final Map<ComponentName, Service> running = new LinkedHashMap<>();
        private static final Set<ComponentName> started = new HashSet<>();
        private static final Map<ServiceConnection, Intent> bindings = new LinkedHashMap<>();
        private static final Map<ServiceConnection, Integer> flags = new LinkedHashMap<>();
        private static final Set<ServiceConnection> dead = new HashSet<>();
        private static final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        private static int startId;

        @Implementation
        protected ComponentName startService(Intent intent) {
            ComponentName component = own(intent);
            if (component == null) {
                return super.startService(intent);
            }
            stopStopped();
            Service service = create(component);
            started.add(component);
            int id = ++startId;
            new Handler(Looper.getMainLooper()).post(() -> service.onStartCommand(intent, 0, id));
            return component;
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            ComponentName component = own(intent);
            if (component == null) {
                return super.stopService(intent);
            }
            boolean wasStarted = started.remove(component);
            destroyIfUnused(component);
            return wasStarted;
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flag) {
            ComponentName component = own(intent);
            if (component == null) {
                return super.bindService(intent, connection, flag);
            }
            bindings.put(connection, intent);
            flags.put(connection, flag);
            if (running.containsKey(component) || (flag & Context.BIND_AUTO_CREATE) != 0) {
                connect(create(component), connection);
            }
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            Intent intent = bindings.remove(connection);
            if (intent == null) {
                if (!dead.remove(connection)) {
                    super.unbindService(connection);
                }
                return;
            }
            flags.remove(connection);
            destroyIfUnused(own(intent));
        }

        /** Destroys the services that stopped themselves (stopSelf) and have no binding that keeps them. */
        static void stopStopped() {
            for (Map.Entry<ComponentName, Service> service : new ArrayList<>(running.entrySet())) {
                if (shadowOf(service.getValue()).isStoppedBySelf()) {
                    started.remove(service.getKey());
                    destroyIfUnused(service.getKey());
                }
            }
        }

        private static ComponentName own(Intent intent) {
            Context app = RuntimeEnvironment.getApplication();
            ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
            if (found == null || !app.getPackageName().equals(found.serviceInfo.packageName)) {
                return null;
            }
            return new ComponentName(found.serviceInfo.packageName, found.serviceInfo.name);
        }

        private static Service create(ComponentName component) {
            Service service = running.get(component);
            if (service != null) {
                return service;
            }
            try {
                service = Robolectric.buildService(Class.forName(component.getClassName())
                        .asSubclass(Service.class), new Intent().setComponent(component)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(component, service);
            listRunning();
            for (Map.Entry<ServiceConnection, Intent> binding : new ArrayList<>(bindings.entrySet())) {
                if (component.equals(own(binding.getValue()))) {
                    connect(service, binding.getKey());
                }
            }
            return service;
        }

        private static void connect(Service service, ServiceConnection connection) {
            Intent intent = bindings.get(connection);
            IBinder binder = binders.computeIfAbsent(new Intent.FilterComparison(intent),
                    key -> service.onBind(key.getIntent()));
            ComponentName component = own(intent);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (bindings.containsKey(connection) && running.get(component) == service) {
                    connection.onServiceConnected(component, binder);
                }
            });
        }

        private static void destroyIfUnused(ComponentName component) {
            Service service = running.get(component);
            if (service == null || started.contains(component)) {
                return;
            }
            for (Map.Entry<ServiceConnection, Intent> binding : bindings.entrySet()) {
                if (component.equals(own(binding.getValue()))
                        && (flags.get(binding.getKey()) & Context.BIND_AUTO_CREATE) != 0) {
                    return;
                }
            }
            running.remove(component);
            binders.keySet().removeIf(key -> component.equals(own(key.getIntent())));
            listRunning();
            service.onDestroy();
            // the bindings left lose it and are dead: they get no later instance of it
            for (ServiceConnection connection : new ArrayList<>(bindings.keySet())) {
                if (component.equals(own(bindings.get(connection)))) {
                    bindings.remove(connection);
                    flags.remove(connection);
                    dead.add(connection);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        connection.onServiceDisconnected(component);
                        connection.onBindingDied(component);
                    });
                }
            }
        }

        private static void listRunning() {
            List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
            for (ComponentName component : running.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = component;
                list.add(info);
            }
            Context app = RuntimeEnvironment.getApplication();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
        }
    }
}
