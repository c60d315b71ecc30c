/*
 * Upgrades locally stored app data and then launches the main screen. startUpdate runs a
 * background AsyncTask that bumps the stored update version to 7. If the purchase list has not yet
 * been rebuilt and the bookshelf holds no purchase time, it also pages through the purchase
 * history API and writes every purchased book to the bookshelf, posting progress text to the UI
 * thread through the handler. On success it fetches the bootstrap API, copies terms, config,
 * member and reward data into prefs and the LineManga singleton, and starts LineMangaMainActivity.
 * On failure it offers up to three retries before showing a help dialog with an error code.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.BootstrapApi;
import jp.quatenex.linemanga.android.api.PurchaseHistoryWithBuyEpochResponse;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.utils.AdjustUtils;
import jp.quatenex.linemanga.android.utils.DateUtil;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.FileUtils;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.NeloUtil;
import jp.quatenex.linemanga.android.utils.ParameterUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpDateActivity extends BaseFragmentActivity {
    /**
     * Current migration run; startUpdate and dispatchKeyEvent check its RUNNING status to refuse a
     * second start and to block the back key.
     */
    AsyncTask<String, Void, AsyncResult<Void>> migrationTask;
    CommonDialog retryDialog;
    CommonDialog errorDialog;
    CommonDialog progressDialog;
    /**
     * Created on the thread that builds the activity, so runMigration can post progress-dialog
     * updates from the background thread back to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance of this activity: two instances cannot both read
     * and write the version and purchase-list flags at once.
     */
    private final static Object migrationLock = new Object();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(jp.linebd.lbdmanga.R.layout.login);
        // One non-cancelable dialog, reused for the spinner in onPreExecute and for the percentage
        // text posted during the purchase-history download.
        this.progressDialog = new CommonDialog.DialogBuilder(UpDateActivity.this).setMessageOnlyText("").setNotCancelable().dialog;
        // The login layout is reused only as a backdrop, so its login controls are hidden.
        findViewById(R.id.btn_login_base).setVisibility(View.INVISIBLE);
        findViewById(R.id.logininput).setVisibility(View.INVISIBLE);
        findViewById(R.id.linelogin).setVisibility(View.INVISIBLE);
        startUpdate();
    }

    /**
     * Counts failed migrations that were offered a retry; it lives on the instance, so each new
     * activity starts again at zero.
     */
    private int retryCount;

    /**
     * Starts a migration unless one is already RUNNING; retry taps call this again, so the guard
     * stops a second task from overlapping the first.
     */
    final void startUpdate() {
        if (this.migrationTask != null && this.migrationTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }
        this.migrationTask = new AsyncTask<String, Void, AsyncResult<Void>>() {
            @Override
            protected AsyncResult<Void> doInBackground(final String... voids) {
                return runMigration();
            }

            // Runs on the UI thread: hides the progress dialog, then either continues to bootstrap
            // and the main screen or handles the error stored by runMigration.
            @Override
            protected void onPostExecute(final AsyncResult<Void> result) {
                super.onPostExecute(result);
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
                // An error-free result also covers runMigration returning early on an invalid
                // purchase-history response, so that case proceeds to the main screen too.
                if (!result.hasError()) {
                    LineManga.getInstance().startupChecked = true;

                    showDefaultProgressDialog();
                    // The bootstrap call runs only after migration succeeds; both success and
                    // failure end by opening the main screen, so a bootstrap error never blocks
                    // startup.
                    LineManga.createApi(BootstrapApi.class).getBootStrap().enqueue(new ApiCallback() {
                        @Override
                        public void success(ApiResponse response) {
                            BootstrapApi.BootstrapResponse bootstrapResponse = (BootstrapApi.BootstrapResponse) response;
                            super.success(bootstrapResponse);
                            dismissProgressDialog();

                            // The main-screen intent carries over this activity's data URI and
                            // launcher flag, adds is_from_update, and clears the back stack with
                            // FLAG_ACTIVITY_CLEAR_TOP; failure builds the same intent without the
                            // bootstrap data.
                            Intent startIntent = LineMangaMainActivity.createIntent(UpDateActivity.this);
                            Uri data = getIntent().getData();
                            if (data != null) {
                                startIntent.setData(data);
                                startIntent.putExtra("has_url_scheme", true);
                            }

                            boolean fromLauncher = getIntent().getBooleanExtra("is_start_from_launcher", false);
                            if (fromLauncher) {
                                startIntent.putExtra("is_start_from_launcher", true);
                            }
                            startIntent.putExtra("is_from_update", true);
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Bootstrap data is applied only while the activity is not finishing,
                            // but the main screen is still started below in either case.
                            if (!isFinishing()) {
                                BootstrapApi.BootstrapResponse.Result.Terms terms = bootstrapResponse.getResult().getTerms();
                                PrefUtils pref = PrefUtils.getInstance(UpDateActivity.this);

                                // Terms that need agreement only add show_agreement to the intent;
                                // the main screen is expected to act on it.
                                if (terms != null && terms.isNeedAgreement()) {
                                    startIntent.putExtra("show_agreement", true);
                                }

                                // A null config leaves the stored white list, domain and loggedIn
                                // flag unchanged; loggedIn is touched only when the config
                                // includes a lap section.
                                BootstrapApi.BootstrapResponse.Result.Config config = bootstrapResponse.getResult().getConfig();
                                if (config != null) {
                                    pref.setWhiteList(config.getIabWhiteListDomain());
                                    pref.setLinemangaDomain(config.getInternalDomain());

                                    if (config.getLap() != null) {
                                        LineManga instance = LineManga.getInstance();
                                        boolean enabled = config.getLap().isEnable();
                                        if (enabled) {
                                            Utils.isTablet(UpDateActivity.this);
                                        }
                                        instance.loggedIn = enabled;
                                    }
                                }

                                // A null member skips gender, member id, ABI logging and the
                                // active check.
                                if (bootstrapResponse.getResult().getMember() != null) {
                                    // A stored gender of -1 counts as unset: the server's gender
                                    // is stored and used as the tab index; otherwise the stored
                                    // choice wins over the server value.
                                    if (PrefUtils.getInstance(UpDateActivity.this).getGender() == -1) {
                                        LineManga.getInstance().lastTabIndex = bootstrapResponse.getResult().getMember().getGender();
                                        PrefUtils.getInstance(UpDateActivity.this).setGender(bootstrapResponse.getResult().getMember().getGender());
                                    } else {
                                        LineManga.getInstance().lastTabIndex = PrefUtils.getInstance(UpDateActivity.this).getGender();
                                    }

                                    int memberId = bootstrapResponse.getResult().getMember().getId();
                                    LineManga.getInstance().memberId = memberId;

                                    // The ABI report is sent at most once per install: only for a
                                    // nonzero member id, and the sendAbi pref is set after the log
                                    // call so later launches skip it.
                                    if (memberId != 0 && !PrefUtils.getInstance(UpDateActivity.this).getBooleanPref("sendAbi")) {
                                        try {
                                            JSONObject param = new JSONObject();
                                            param.put("mid", memberId);
                                            // SUPPORTED_ABIS exists from API 21; older devices
                                            // report only the single Build.CPU_ABI string.
                                            if (Build.VERSION.SDK_INT >= 21) {
                                                String join = TextUtils.join(",", Build.SUPPORTED_ABIS);
                                                param.put("Architecture", join);
                                            } else {
                                                param.put("Architecture", Build.CPU_ABI);
                                            }

                                            NeloUtil.logDebugMessage(NeloUtil.NeloDebugLevel.INFO, "Architecture", param.toString());

                                            // If building the JSON or logging throws, this line is
                                            // skipped, so the report is tried again on the next
                                            // launch.
                                            PrefUtils.getInstance(UpDateActivity.this).setBooleanPref("sendAbi", true);
                                        } catch (Exception e) {
                                            if (AppConfig.debugEnabled) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    int createdOn = bootstrapResponse.getResult().getMember().getCreatedOn();
                                    // createdOn is in seconds, so the current millis are divided
                                    // by 1000 before the compare; markActive runs only when
                                    // createdOn is positive and later than now.
                                    if (createdOn > 0 && createdOn > (int) (DateUtil.getCurrentTimeMillis() / 1000L)) {
                                        AdjustUtils.markActive(UpDateActivity.this);
                                    }
                                }
                                // The reward's offer-wall URL is stored in lastNoticeKey and its
                                // IAB base URL in lastNotice.
                                if (bootstrapResponse.getResult().getReward() != null) {
                                    LineManga.getInstance().lastNoticeKey = bootstrapResponse.getResult().getReward().getOfferWallUrl();
                                    LineManga.getInstance().lastNotice = bootstrapResponse.getResult().getReward().getIabBaseUrl();
                                }

                                // The null check is on getMissionEvent, while the stored value
                                // comes from getMissionEvent2.
                                if (bootstrapResponse.getResult().getMissionEvent() != null) {
                                    LineManga.getInstance().missionEvent = bootstrapResponse.getResult().getMissionEvent2();
                                }

                            }
                            // Reached whether or not the activity was finishing; finish removes
                            // this screen so back does not return to it.
                            startActivity(startIntent);
                            finish();
                        }

                        // A failed bootstrap still opens the main screen with the same URI and
                        // flags, just without the bootstrap data.
                        @Override
                        public void failure(ApiResponse response) {
                            super.failure(response);
                            dismissProgressDialog();

                            Intent startIntent = LineMangaMainActivity.createIntent(UpDateActivity.this);
                            Uri data = getIntent().getData();
                            if (data != null) {
                                startIntent.setData(data);
                                startIntent.putExtra("has_url_scheme", true);
                            }

                            boolean fromLauncher = getIntent().getBooleanExtra("is_start_from_launcher", false);
                            if (fromLauncher) {
                                startIntent.putExtra("is_start_from_launcher", true);
                            }
                            startIntent.putExtra("is_from_update", true);
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(startIntent);

                            finish();
                        }
                    });
                } else {
                    // An AuthException logs the user out instead of offering a retry.
                    if (result.error instanceof AuthException) {
                        LineManga.getInstance().logout(true);
                    } else {
                        // Trace: retryCount starts at 0, so the first three failures show the
                        // retry dialog (count becomes 1, 2, 3) and the fourth shows the error
                        // dialog.
                        if (UpDateActivity.this.retryCount < 3) {
                            UpDateActivity.this.retryCount++;
                            String popupMessage = getString(jp.linebd.lbdmanga.R.string.error_default_message);
                            // The retry action is wired to the cancel button because the OK button
                            // is hidden; backing out of the dialog finishes the activity instead.
                            retryDialog = new CommonDialog.DialogBuilder(UpDateActivity.this)
                                    .setNotCancelable()
                                    .setMessageText(popupMessage)
                                    .setTitle(getString(jp.linebd.lbdmanga.R.string.error_update_data_failed))
                                    .hideOkButton()
                                    .setCancelText(getString(jp.linebd.lbdmanga.R.string.retry))
                                    .setCancelListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (retryDialog != null) {
                                                retryDialog.dismiss();
                                            }
                                            // Restarts the whole migration; steps already finished
                                            // are skipped because they check their stored flags
                                            // first.
                                            startUpdate();
                                        }
                                    }).setCancelCallback(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (retryDialog != null) {
                                                retryDialog.dismiss();
                                            }
                                            finish();
                                        }
                                    }).showWithTag(getSupportFragmentManager(), "dialog");
                        } else {
                            //calculate E number
                            int code = 0;
                            // Order matters: SQLiteDiskIOException is a subclass of SQLException,
                            // so it must be tested first to get 4 instead of 5. Any exception not
                            // listed keeps code 0.
                            if (result.error instanceof IOException) {
                                code = 2;
                            } else if (result.error instanceof JSONException) {
                                code = 3;
                            } else if (result.error instanceof SQLiteDiskIOException) {
                                code = 4;
                            } else if (result.error instanceof SQLException) {
                                code = 5;
                            } else if (result.error instanceof IllegalStateException) {
                                code = 6;
                            } else if (result.error instanceof NullPointerException) {
                                code = 7;
                            } else if (result.error instanceof RealmException) {
                                code = 8;
                            } else if (result.error instanceof RealmIOException) {
                                code = 9;
                            }
                            int updateVersion = PrefUtils.getInstance(UpDateActivity.this).getUpdateVersion();
                            // Example: an IOException gives code 2 and the suffix " (E0002)"
                            // appended to the message.
                            String emc = (" (E000" + code + ")");
                            errorDialog = new CommonDialog.DialogBuilder(UpDateActivity.this)
                                    .setNotCancelable()
                                    .setMessageText(getString(jp.linebd.lbdmanga.R.string.error_unknown_error_occured) + emc)
                                    .setTitle(getString(jp.linebd.lbdmanga.R.string.error_update_data_failed))
                                    .hideOkButton()
                                    .setCancelText(getString(jp.linebd.lbdmanga.R.string.open_help))
                                    .setCancelListener(new View.OnClickListener() {
                                        // The help button hides the dialog, opens help through
                                        // LanUtils, and finishes this activity.
                                        @Override
                                        public void onClick(View v) {
                                            if (errorDialog != null) {
                                                errorDialog.dismiss();
                                            }
                                            LanUtils.showHelp(UpDateActivity.this);
                                            finish();
                                        }
                                    }).setCancelCallback(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (errorDialog != null) {
                                                errorDialog.dismiss();
                                            }
                                            finish();
                                        }
                                    }).showWithTag(getSupportFragmentManager(), "dialog");

                            // The log records the stored update version and the free storage
                            // reported by FileUtils next to the exception, to diagnose failed
                            // migrations.
                            String aptMessage = "App Migration failed. oldVersion: " + updateVersion + " Free Space: "
                                    + FileUtils.getAvailableStorageBytes(getApplicationContext());
                            NeloUtil.logWithClass(NeloUtil.NeloDebugLevel.INFO, result.error, UpDateActivity.this.getClass(), aptMessage);
                        }
                    }
                }
            }

            // Runs on the background thread and never throws: any exception is caught and stored
            // in result.error for onPostExecute, and a normal or early return leaves error unset.
            private AsyncResult<Void> runMigration() {
                AsyncResult<Void> result = new AsyncResult<>();
                try {
                    // Raises the stored update version to 7 when it is lower; commit writes
                    // synchronously, so the value is saved before the next step begins.
                    synchronized (migrationLock) {
                        if (PrefUtils.getInstance(UpDateActivity.this).getUpdateVersion() < 7) {
                            SharedPreferences sp = PrefUtils.getInstance(UpDateActivity.this).preferences;
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("UPDATE_VERSION", 7);
                            editor.commit();
                        }
                    }
                    // Rebuilds the bookshelf from purchase history at most once: the flag is set
                    // before the download, so isMigrated can report true on a later check even if
                    // this run throws or returns early.
                    synchronized (migrationLock) {
                        PrefUtils pref = PrefUtils.getInstance(UpDateActivity.this);
                        if (!pref.isPurchaseListUpdated()) {
                            pref.setPurchaseListUpdated(true);
                            // Only a bookshelf whose latest buy epoch is 0 gets the download; any
                            // other value just sets the flag and skips the download.
                            int latestBuyEpoch = BookShelfManager.getInstance().getLatestBuyEpoch(UpDateActivity.this);

                            if (latestBuyEpoch == 0) {
                                // Shows the progress dialog at 0% before the first request, posted
                                // to the handler because this code runs off the UI thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String progressText = getString(jp.linebd.lbdmanga.R.string.app_update_progress, 0);
                                        try {
                                            if (progressDialog != null) {
                                                if (!progressDialog.isDialogShowing()) {
                                                    progressDialog.show(getSupportFragmentManager(), "CommonDialog");
                                                }
                                                progressDialog.setMessageText(progressText);
                                            }
                                        } catch (Exception e) {
                                            if (AppConfig.debugEnabled) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                                BookApi api = LineManga.createApi(BookApi.class);
                                List<Book> books = new ArrayList<>();
                                // page is 1-based and is set to -1 to end the loop;
                                // progressPerPage is computed once from the first response.
                                int page = 1;
                                int progressPerPage = 0;
                                while (page > 0) {
                                    // The request runs synchronously with execute(), which is
                                    // allowed here because this is the background thread; network
                                    // errors throw into the outer catch.
                                    PurchaseHistoryWithBuyEpochResponse res = api.getPurchaseHistoryListWithBuyEpoch(
                                            ParameterUtil.purchasedCountParams(page, 1)
                                    ).execute().body();
                                    // A null or invalid page ends the migration with no error and
                                    // no books saved, so onPostExecute treats it as success.
                                    if (res == null || !res.isValid()) {
                                        return result;
                                    }
                                    PurchaseHistoryWithBuyEpochResponse.Result data = res.getResult();
                                    // spread 90% of the progress bar over the expected number of pages
                                    if (progressPerPage == 0) {
                                        // Spreads 90% over the expected page count. Example:
                                        // purchasedCount 250 and rows 100 give 250/100 = 2, +1 = 3
                                        // pages, so 90/3 = 30% per page; the final 100% is posted
                                        // after saving.
                                        progressPerPage = 90 / (data.getPurchasedCount() / data.getRows() + 1);
                                    }
                                    if (data.hasHistory()) {
                                        final List<PurchaseHistoryWithBuyEpochResponse.PurchasedItem> history = data.getHistory();
                                        // Each page's history list is walked from its last entry
                                        // to its first before appending, and each book gets its
                                        // buy epoch and selling price from the purchase record.
                                        for (int i = history.size() - 1; i >= 0; i--) {
                                            PurchaseHistoryWithBuyEpochResponse.PurchasedItem purchasedItem = history.get(i);
                                            Book book = purchasedItem.getItem();
                                            book.setBuyEpoch(purchasedItem.getBuyEpoch());
                                            book.setSellingPrice(purchasedItem.getSellingPrice());
                                            books.add(book);
                                        }
                                    }

                                    // Captured in a final local so the posted Runnable sees this
                                    // page's value; with 30 per page this gives 30, 60 and 90.
                                    final int updatedProgress = progressPerPage * page;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String progressText = getString(jp.linebd.lbdmanga.R.string.app_update_progress, updatedProgress);

                                            try {
                                                if (progressDialog != null) {
                                                    if (!progressDialog.isDialogShowing()) {
                                                        progressDialog.show(getSupportFragmentManager(), "CommonDialog");
                                                    }
                                                    progressDialog.setMessageText(progressText);
                                                }
                                            } catch (Exception e) {
                                                if (AppConfig.debugEnabled) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                    // The loop ends when the response reports no next page, so the
                                    // number of requests follows the server rather than the
                                    // computed page estimate.
                                    if (data.isHasNext()) {
                                        page++;
                                    } else {
                                        page = -1;
                                    }
                                }
                                // All pages are collected first and written in one addBooks call,
                                // so an exception during paging saves no books.
                                if (CollectionUtils.isNotEmpty(books)) {
                                    BookShelfManager.getInstance().addBooks(UpDateActivity.this, books, /* open= */false);
                                }
                                // Shows 100% once the books are saved, just before onPostExecute
                                // dismisses the dialog.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String progressText = getString(jp.linebd.lbdmanga.R.string.app_update_progress, 100);

                                        try {
                                            if (progressDialog != null) {
                                                if (!progressDialog.isDialogShowing()) {
                                                    progressDialog.show(getSupportFragmentManager(), "CommonDialog");
                                                }
                                                progressDialog.setMessageText(progressText);
                                            }
                                        } catch (Exception e) {
                                            if (AppConfig.debugEnabled) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including network, JSON, SQLite and Realm errors, becomes
                    // result.error; onPostExecute maps its type to the E code shown to the user.
                    result.error = e;
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            // Shows the progress dialog before the background work starts; a null message makes it
            // a plain spinner until percentages arrive.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    if (progressDialog != null) {
                        if (!progressDialog.isDialogShowing()) {
                            progressDialog.show(getSupportFragmentManager(), "CommonDialog");
                        }
                        progressDialog.setMessageText(null);
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            // A cancelled task hides the dialog and finishes the activity, so the main screen is
            // never started.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
                finish();
            }
        };
        // The empty String array only satisfies execute's varargs; doInBackground ignores its
        // arguments.
        this.migrationTask.execute(new String[0]);
    }

    /**
     * Swallows the back key while a migration is RUNNING, so the user cannot leave halfway; at
     * other times back works as usual.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (this.migrationTask != null && this.migrationTask.getStatus() == AsyncTask.Status.RUNNING) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reports migration as done only when the stored version is exactly 7 and the purchase list
     * flag is set; any other version, higher ones included, returns false.
     */
    public static boolean isMigrated(Context context) {
        int oldVersion = PrefUtils.getInstance(context).getUpdateVersion();
        DebugLog.log("current version:%d old version:%d", 7, oldVersion);
        return (oldVersion == 7) && PrefUtils.getInstance(context).isPurchaseListUpdated();
    }
}
