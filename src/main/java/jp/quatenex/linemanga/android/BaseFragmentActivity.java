/*
 * Abstract base for the app's activities that ties shared work to the activity lifecycle. onCreate
 * restores Icepick state, drops the title bar, registers a connectivity receiver and creates a
 * Facebook callback manager, and onDestroy unregisters the receiver and unbinds the download
 * service. onStart and onStop register and unregister the event bus, so ServerActionEvent is
 * handled only while the activity is started. A static paused flag set in onPause and onResume
 * feeds LineManga's initialized flag two seconds later, and onResume reads that flag before
 * requesting ad lead info. The class also binds DownloadService, shows progress and full-screen
 * dialog fragments by tag, and sends mission-item requests guarded by pending flags.
 */
package jp.quatenex.linemanga.android;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.CallbackManager;

import icepick.Icepick;

import jp.quatenex.linemanga.android.api.AdLeadInfoResponse;
import jp.quatenex.linemanga.android.api.MissionEventApi;
import jp.quatenex.linemanga.android.api.RewardApi;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.dialog.FullScreenMessageDialogFragment;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.eventbus.ServerActionEvent;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.EventBusUtil;
import jp.quatenex.linemanga.android.utils.MissionEventUtils;
import jp.quatenex.linemanga.android.utils.NetworkStateReceiver;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public abstract class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Created in onCreate, so it is null until onCreate has run.
     */
    public CallbackManager callbackManager;

    private NetworkStateReceiver networkStateReceiver;

    private RewardApi rewardApi = LineManga.createApi(RewardApi.class);
    /**
     * True while a checkNewItems request is in flight; both success and failure clear it, so calls
     * made in between return at once and never queue a second request.
     */
    private boolean newItemsRequestPending;
    MissionEventApi missionEventApi = LineManga.createApi(MissionEventApi.class);

    /**
     * Static, so it is shared by every instance of every subclass. When activity A pauses and B
     * resumes within 2000 ms, B sets this back to false, and A's hideRunnable then writes false;
     * only a pause with no resume for 2000 ms leaves it true.
     */
    private static boolean paused;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            LineManga.setInitialized(paused);
        }
    };

    /**
     * Package-private and false by default; it is read only by the network-available callback, so
     * the login check depends on other code setting it.
     */
    boolean needsLoginCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored first so that Icepick-annotated fields hold their saved values before any later
        // setup reads them; on a first launch savedInstanceState is null.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // Window features must be requested before content is added, so subclasses have to call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkStateReceiver = new NetworkStateReceiver(new NetworkStateReceiver.Observer() {

            @Override
            public void onNetworkUnavailable() {
            }

            @Override
            public void onNetworkAvailable() {
                // The check runs only when connectivity returns, a token is stored, and the
                // activity is not the login screen.
                if (needsLoginCheck) {
                    if (!TextUtils.isEmpty(PrefUtils.getInstance(BaseFragmentActivity.this).getToken())
                            && !(BaseFragmentActivity.this instanceof LoginActivity)) {
                        AppConfig.isFeatureEnabled();
                    }
                }
            }

        });

        // Registered once here and unregistered only in onDestroy, so it keeps receiving
        // broadcasts while the activity is stopped.
        registerReceiver(networkStateReceiver, intentFilter);

        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * FLAG_FULLSCREEN applies at once; the layout flags follow 100 ms later on the handler of the
     * calling thread, which must have a Looper.
     */
    protected void setFullScreen() {

        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= 19) {
                    //for new api versions.
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    //for lower api versions.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            }
        }, 100);


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onResume() {
        super.onResume();


        // Child 0 of the android.R.id.content frame is the root view passed to setContentView.
        Utils.setBackgroundTileRepeat(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));

        // Runs when no pending flag is set, or when hideRunnable marked the app initialized after
        // a pause longer than 2000 ms. The ad lead info needs a member's token.
        if ((!LineManga.getInstance().pendingFlag || LineManga.isInitialized())
                && !TextUtils.isEmpty(PrefUtils.getInstance(this).getToken())) {
            // No failure override, so errors get only ApiCallback's default handling; on success
            // the display flag and new-label hash are stored on the LineManga singleton, and
            // handlePendingNotice later saves the hash to preferences.
            rewardApi.getAdLeadInfo().enqueue(new ApiCallback<AdLeadInfoResponse>() {
                @Override
                public void success(AdLeadInfoResponse response) {
                    LineManga.getInstance().vpnActive = response.getResult().isDisplay();
                    LineManga.getInstance().extraInfo = response.getResult().getNewLabelHash();
                }
            });
        }

        // These resets must follow the check above; clearing the initialized flag first would make
        // the isInitialized() test always false there.
        paused = false;
        LineManga.setInitialized(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // The runnable is never removed, so it still runs after a quick resume, but by then paused
        // is false and it writes false.
        new Handler().postDelayed(hideRunnable, 2000L);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any dialog held in the dialog field is dismissed whenever the activity stops, so it
        // never survives into the background.
        dismissDialog();
        EventBusUtil.unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusUtil.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
        }
        // Unbinds only when a bind succeeded. Clearing serviceConnection afterwards makes the next
        // bindDownloadService build a new connection.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        serviceConnection = null;
    }

    /**
     * Called through the event bus only between onStart and onStop. Action IDs other than the two
     * listed are ignored, and each listed ID is passed on as the same number.
     */
    public void onEvent(ServerActionEvent serverActionEvent) {
        if (serverActionEvent != null) {
            switch (serverActionEvent.actionId) {
                case "990001":
                    showFullScreenMessage(serverActionEvent.message, 990001);
                    break;
                case "990002":
                    showFullScreenMessage(serverActionEvent.message, 990002);
                    break;
            }
        }
    }

    private void showFullScreenMessage(String message, int code) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager == null) {
                return;
            }
            // The tag lookup allows one full-screen message at a time, so an event arriving while
            // one is showing is dropped. commitAllowingStateLoss lets the add go through after
            // onSaveInstanceState instead of throwing.
            if (fragmentManager.findFragmentByTag("FullScreenMessageDialogFragment") != null) {
                return;
            }
            FullScreenMessageDialogFragment dialogFragment = FullScreenMessageDialogFragment.newInstance(message, code);
            fragmentManager.beginTransaction().add(dialogFragment, "FullScreenMessageDialogFragment").commitAllowingStateLoss();
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set true by a successful bindService or by onServiceConnected, and false on disconnect or in
     * onDestroy.
     */
    private boolean serviceBound;

    public interface DownloadServiceConnectedListener {
        void onServiceConnected(DownloadService service);
    }

    // ダウンロード専用サービスに接続する
    protected ServiceConnection serviceConnection;

    /**
     * The connection is built once and reused, so the listener from the first call is the one
     * notified; listeners from later calls are ignored until the connection is cleared.
     */
    public final void bindDownloadService(final DownloadServiceConnectedListener listener) {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // After a disconnect it unbinds and drops the connection, so a later
                    // bindDownloadService rebuilds it with the new listener.
                    unbindService(this);
                    serviceBound = false;
                    serviceConnection = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    serviceBound = true;
                    // The cast requires the binder to be DownloadService's LocalBinder, which
                    // holds only for a service running in this process.
                    DownloadService downloadService = ((DownloadService.LocalBinder) service).getService();
                    if (listener != null) {
                        listener.onServiceConnected(downloadService);
                    }
                }
            };
        }
        // Starts the service only when it is not already running, and binds in either case.
        Intent intent = new Intent(this, DownloadService.class);
        if (!ServiceUtil.isServiceRunning(this)) {
            startService(intent);
        }
        // With flags 0 (no BIND_AUTO_CREATE) the bind does not create the service, which is why it
        // is started first when it is not running.
        if (bindService(intent, serviceConnection, 0)) {
            serviceBound = true;
        }
    }

    // ダイアログを制御する
    public Object dialog;

    /**
     * The fragment is not cancelable and uses the tag that dismissProgressDialog looks up. show
     * can throw once state is saved, and that exception is swallowed, so no dialog appears.
     */
    protected final void showProgressDialog(int themeRes) {
        DebugLog.trace();

        // progress dialog にする
        SimpleProgressDialogFragment progressDialogFragmentFragmentFragment = SimpleProgressDialogFragment.newInstance(themeRes);
        progressDialogFragmentFragmentFragment.setCancelable(false);

        try {
            progressDialogFragmentFragmentFragment.show(getSupportFragmentManager(),
                    "progress_dialog_fragment");
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }

        }

    }

    protected final void showDefaultProgressDialog() {
        showProgressDialog(jp.linebd.lbdmanga.R.style.SimpleCustomDialog);
    }

    public final void dismissProgressDialog() {
        DebugLog.trace();

        try {
            // If another fragment holds this tag, the cast throws ClassCastException, which the
            // catch below swallows.
            SimpleProgressDialogFragment dialog = (SimpleProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("progress_dialog_fragment");
            DebugLog.log("dialog:%s", dialog);
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Never set here; MissionStatusCallback clears it when a status request finishes either way.
     */
    boolean statusRequestPending;

    /**
     * Passing false does nothing, so no mission event that is already showing gets hidden.
     */
    protected void showMissionEvents(boolean show) {
        if (show) {
            MissionEventUtils.showMissionEvent(getSupportFragmentManager());
        }
    }

    protected final void checkNewMissionItems() {
        if (newItemsRequestPending) {
            return;
        }
        newItemsRequestPending = true;
        // The callback is raw, so the response comes in as ApiResponse and is cast to the mission
        // item type.
        missionEventApi.checkNewItems().enqueue(new ApiCallback() {

            @Override
            public void success(ApiResponse response) {
                MissionEventApi.MissionEventItemResponse missionEventItemResponse = (MissionEventApi.MissionEventItemResponse) response;
                super.success(missionEventItemResponse);

                newItemsRequestPending = false;
                // Stores whether new items exist; the main activity is told about the count change
                // only when it is this activity and not finishing.
                LineManga.getInstance().tutorialShown = missionEventItemResponse.hasNewItems();
                if (!isFinishing()) {
                    if (BaseFragmentActivity.this instanceof LineMangaMainActivity) {
                        ((LineMangaMainActivity) BaseFragmentActivity.this).onNewCountChanged();
                    }
                }

            }

            @Override
            public void failure(ApiResponse e) {
                super.failure(e);
                newItemsRequestPending = false;
            }
        });
    }

    public final void handlePendingNotice() {
        // Posting defers the work to a later pass of the message loop. A non-empty lastNoticeKey
        // is opened as a URL, and the ad lead hash is saved with it; that hash is null if no ad
        // lead response has arrived.
        new Handler().post(new Runnable() {

            public void run() {
                if (!TextUtils.isEmpty(LineManga.getInstance().lastNoticeKey)) {
                    Utils.openUrl(BaseFragmentActivity.this, LineManga.getInstance().lastNoticeKey);

                    String extraInfo = LineManga.getInstance().extraInfo;
                    PrefUtils.getInstance(BaseFragmentActivity.this).setAdLeadInfoNewLabelHash(extraInfo);
                }
            }
        });
    }

    /**
     * Typed as Object so it can hold either a platform Dialog or a CommonDialog; any other type is
     * not dismissed but the field is still cleared. If dismiss throws, the field stays set.
     */
    protected final void dismissDialog() {
        if (dialog != null) {
            try {
                if (dialog instanceof Dialog) {
                    ((Dialog) dialog).dismiss();
                } else if (dialog instanceof CommonDialog) {
                    ((CommonDialog) dialog).dismiss();
                }
                dialog = null;
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }

    }
}
