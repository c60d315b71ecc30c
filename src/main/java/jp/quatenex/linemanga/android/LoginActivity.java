/*
 * Runs the login screen, from the button tap through the SDK login and the server login to opening
 * the main screen. Each button opens an acceptance screen for a result, and onActivityResult uses
 * the request code to choose an app login, a web login or a retry after the device purge screen.
 * SDK completions come back through LineLoginFutureListenerImpl, which posts to the main-thread
 * handler and on success calls loginWithToken. LoginApiCallback then routes the server reply, and
 * PostLoginTask wipes per-account data when the member changed, stores the token and opens the
 * main activity. The progress view and the newUser flag are shared by these steps, and the stored
 * token lets later launches skip this screen.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutionException;

import jp.elvivan.android.sdk.LineSdkContextManager;
import jp.elvivan.android.sdk.login.LineLoginFuture;
import jp.elvivan.android.sdk.login.LineLoginFutureListener;
import jp.elvivan.android.sdk.model.AccessToken;
import jp.linebd.lbdmanga.R;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.linemanga.android.api.AnalyticsApi;
import jp.quatenex.linemanga.android.api.LoginApi;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.HistoryManager;
import jp.quatenex.linemanga.android.realm.ProgressiveManager;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AdjustUtils;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.DateUtil;
import jp.quatenex.linemanga.android.utils.DeviceUtil;
import jp.quatenex.linemanga.android.utils.LanUtils;
import jp.quatenex.linemanga.android.utils.LineUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.viewer.util.DrmUtils;
import jp.quatenex.linemanga.android.viewer.util.ReadingInfoUtils;

public class LoginActivity extends BaseFragmentActivity {
    /**
     * Written by LoginApiCallback from each server reply and read afterwards in
     * PostLoginTask.onPostExecute, so it reflects the most recent response.
     */
    private boolean newUser;
    private LoginApi loginApi = LineManga.createApi(LoginApi.class);

    @InjectView(R.id.progress)
    View mProgressView;
    @InjectView(R.id.logininput)
    TextView mLoginInput;
    @InjectView(R.id.linelogin)
    TextView mLineLogin;

    /**
     * One checker for both buttons, so a tap on either counts against the same window.
     * confirmA2ALogin consults it only when the app is installed, and otherwise leaves the check
     * to confirmWebLogin.
     */
    private CheckIntervalBoolean checkInterval = new CheckIntervalBoolean();
    /**
     * Created with the activity on the main thread, so runnables posted here run there, where
     * views may be touched.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        ButterKnife.inject(this);

        // A non-empty stored token skips the login screen: main opens, this activity finishes, and
        // return keeps the label setup below from running.
        if (!TextUtils.isEmpty(PrefUtils.getInstance(this).getToken())) {
            Intent intent = new Intent(this, LineMangaMainActivity.class);

            LineManga.getInstance().registerAdvertise();
            LineManga.getInstance().syncTrackingToken();
            startActivity(intent);
            finish();

            LineNoticeConfig.setStartup(true);

            return;
        } else {
            // The flag is written the first time it reads false, so this branch runs once per
            // install unless the preference is cleared.
            boolean hasFirstLaunch = PrefUtils.getInstance(this).getBooleanPref("hasFirstLaunch");
            if (!hasFirstLaunch) {
                PrefUtils.getInstance(this).setBooleanPref("hasFirstLaunch", true);
                AppConfig.isFeatureEnabled();
            }
        }

        // Tablets underline the app-login label and phones the web-login label; the other view
        // keeps its layout text.
        if (Utils.isTablet(this)) {
            mLineLogin.setText(Html.fromHtml("<u>" + getString(R.string.line_login) + "</u>"));
        } else {
            mLoginInput.setText(Html.fromHtml("<u>" + getString(R.string.line_login_input) + "</u>"));
        }
    }

    @Override
    public void onActivityResult(int requestcode, int resultcode, final Intent data) {
        super.onActivityResult(requestcode, resultcode, data);

        // Back or cancel on the launched screen ends here with no login and no progress shown.
        if (resultcode != Activity.RESULT_OK) {
            return;
        }
        switch (requestcode) {
            case 1: // login through the LINE app
                try {
                    // Any existing SDK session is logged out and the call blocks on get() until
                    // that finishes. If the wait is interrupted or the logout fails, the method
                    // returns before any login starts, so no progress is shown.
                    LineSdkContextManager.getInstance().getAuthManager().logout().get();
                } catch (InterruptedException e) {
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    return;
                } catch (ExecutionException e) {
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                    return;
                }
                showProgress();
                // The listener hides progress when the SDK finishes and, on success, continues
                // with loginWithToken.
                LineSdkContextManager.getInstance().getAuthManager().loginWithLineApp(LoginActivity.this).addFutureListener(new LineLoginFutureListenerImpl());
                break;
            case 2: // web login
                showProgress();
                LineSdkContextManager.getInstance().getAuthManager().loginWithWeb(LoginActivity.this).addFutureListener(new LineLoginFutureListenerImpl());
                break;
            case 3: // returned from the device purge screen
                // No new SDK login runs here; the token the SDK already holds is sent to the
                // server again, now that a device slot may be free.
                loginWithToken();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Built anew on each resume, so these notices are checked every time the screen comes back
        // to the front.
        NoticeOption option = new NoticeOption();
        option.addShowingType(NotificationType.forceupdate);
        option.addShowingType(NotificationType.maintenance);
        LineNotice.showNotices(true, option, null);
    }

    @OnClick(R.id.linelogin)
    void confirmA2ALogin() {
        // The network check comes before the debounce here, so an offline tap shows the error
        // without using up the interval.
        if (!LineManga.getInstance().mobileConnected) {
            Utils.showNetworkError();
            return;
        }
        if (LineUtils.isLineAppInstalled(this)) {
            if (checkInterval.checkInterval()) {
                return;
            }
            // Request code 1 makes onActivityResult start the app-to-app login once the user
            // accepts.
            startActivityForResult(LoginAcceptActivity.createIntent(this), 1);
        } else {
            // Without the app installed, the tap falls back to the web flow, which repeats the
            // network check and applies the debounce itself.
            confirmWebLogin();
        }
    }

    @OnClick(R.id.logininput)
    void confirmWebLogin() {
        // Here the debounce comes first, so a quick second tap returns silently even when offline.
        if (checkInterval.checkInterval()) {
            return;
        }
        if (!LineManga.getInstance().mobileConnected) {
            Utils.showNetworkError();
            return;
        }
        // Request code 2 makes onActivityResult start the web login after acceptance.
        startActivityForResult(LoginAcceptActivity.createIntent(this), 2);
    }

    private void showProgress() {
        mProgressView.setVisibility(View.VISIBLE);
    }

    private void loginWithToken() {
        // Reads the SDK's current token and sends its fields with device info to the server; the
        // reply goes to LoginApiCallback. Called after a successful SDK login and again on return
        // from the device purge screen, so both paths rely on the SDK still holding a token.
        AccessToken token = LineSdkContextManager.getInstance().getAuthManager().getAccessToken();
        AppConfig.getVersionCode();
        showProgress();
        loginApi.login(
                token.accessToken,
                token.refreshToken,
                token.expire,
                token.mid,
                DeviceUtil.getDeviceInfo(),
                null
        ).enqueue(new LoginApiCallback());
    }

    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        AppConfig.getVersionCode();
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Runs on a background thread because it resets databases and preferences and makes a blocking
     * network call. It returns true when the account changed, false when it is the same, and null
     * when any step threw, which onPostExecute treats as an error.
     */
    private class PostLoginTask extends AsyncTask<PostLoginTaskParam, Void, Boolean> {
        @Override
        protected Boolean doInBackground(PostLoginTaskParam... params) {

            boolean isAccountChanged = false;
            try {
                PostLoginTaskParam param = params[0];
                final PrefUtils prefs = PrefUtils.getInstance(getApplicationContext());
                String memberHash = param.memberHash;

                // An empty or null hash from the server also counts as a change, so the data is
                // wiped. A hash equal to the stored one keeps all local data.
                if (TextUtils.isEmpty(memberHash) || !memberHash.equals(prefs.getMemberHash())) {
                    isAccountChanged = true;
                }

                // Every per-account store below is cleared before the new hash and token are
                // saved, so the new member never sees the previous member's shelf, reading state,
                // purchases or timeline times.
                if (isAccountChanged) {
                    BookShelfManager.getInstance().resetRealm(LoginActivity.this);

                    DrmUtils.releaseDrm(LoginActivity.this);

                    // Taken on the lock PrefUtils exposes, so this removal does not interleave
                    // with other code holding the same lock.
                    synchronized (PrefUtils.lock) {
                        SharedPreferences.Editor editor = PrefUtils.getPreferences(prefs.context).edit();
                        editor.remove("viewer_user_key_encrypted");
                        editor.commit();
                    }

                    PrefUtils.getInstance(getApplicationContext()).clearStickerIds();

                    // commit writes at once, which is acceptable here because this method already
                    // runs off the main thread.
                    prefs.preferences.edit().putLong("YONDA_TIME_LINE_LAST_UPDATE", 0L).commit();
                    prefs.preferences.edit().putLong("YONDA_TIME_LINE_LAST_WATCH", 0L).commit();
                    prefs.preferences.edit().putLong("YONDA_TIME_LINE_LAST_CHECKED", 0L).commit();
                    PrefUtils.getInstance(LoginActivity.this.getApplicationContext()).clearGenreDimensions();
                    PrefUtils.getInstance(LoginActivity.this.getApplicationContext()).setPayUser(false);
                    PrefUtils.getInstance(LoginActivity.this.getApplicationContext()).preferences.edit()
                            .putLong("lastSentAnalyticsBookshelfTime", 0L).apply();
                    PrefUtils.getInstance(LoginActivity.this.getApplicationContext()).preferences.edit()
                            .putInt("analyticsBookshelfSendWeekDay", DateUtil.WeekDay.INVALID.value).apply();

                    ProgressiveManager.getInstance().resetRealm(LoginActivity.this.getApplicationContext());

                    ReadingInfoUtils.clearAllReadingInfo();

                    PrefUtils.getInstance(LoginActivity.this).preferences.edit()
                            .putString("recommendShownBookIdSet", "").apply();
                    PrefUtils.getInstance(LoginActivity.this.getApplicationContext()).setPurchaseListUpdated(false);
                    prefs.setOldBookShelfMode(false);
                    prefs.setSortOrderList("");

                    AdjustUtils.resetActiveStatus(LoginActivity.this);
                }

                // Saved even when unchanged or empty, so the next login compares against this
                // response's hash.
                prefs.setMemberHash(memberHash);

                // History is reset on every login, unlike the stores above, which are reset only
                // on an account change.
                HistoryManager.getInstance().resetRealm(LoginActivity.this);
                prefs.setLineMangaRegion(param.regionCode);
                prefs.setLineMangaRegionLanguage(param.regionLanguage);
                LanUtils.setNoticeLanguage();

                // The token is written only after the resets and region settings succeed. If
                // anything above throws, no token is stored and the next launch shows this screen
                // again, because onCreate checks for a token.
                prefs.setToken(param.lineMangaToken);
                // This is a blocking lookup, which is why it runs here in the background. The
                // token is saved by now, so a device that gives no advertising id still logs in.
                try {
                    AdvertisingIdClient.Info adclientInfo = AdvertisingIdClient.getAdvertisingIdInfo(LoginActivity.this);
                    String advertisingId = adclientInfo.getId();
                    if (!TextUtils.isEmpty(advertisingId)) {
                        AnalyticsApi analyticsApi = LineManga.createApi(AnalyticsApi.class);
                        analyticsApi.sendAdvertisingId(advertisingId).execute();
                    }
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
                // Null, not false, signals failure, so onPostExecute can tell an error apart from
                // the same account logging in again.
                return null;
            }
            return isAccountChanged;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the progress view is already
            // showing when the background work begins.
            showProgress();
        }

        @Override
        protected void onPostExecute(Boolean accountChanged) {
            super.onPostExecute(accountChanged);

            // Hidden for both outcomes, before the branch below.
            mProgressView.setVisibility(View.GONE);

            // Null means the background step threw. Progress is hidden and the user stays on this
            // screen with an error message.
            if (accountChanged != null) {
                // A changed account cancels every notification the app has posted, including any
                // left over from the previous member.
                if (accountChanged) {
                    NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    if (manager != null) {
                        manager.cancelAll();
                    }

                }

                LineManga.getInstance().registerAdvertise();
                LineManga.getInstance().pendingToggle = true;
                LineManga.getInstance().syncTrackingToken();

                LineNoticeConfig.setStartup(true);

                try {
                    // Set once on the first successful login, mirroring the first-launch flag in
                    // onCreate.
                    boolean hasFirstLogin = PrefUtils.getInstance(LoginActivity.this).getBooleanPref("hasFirstLogin");
                    if (!hasFirstLogin) {
                        PrefUtils.getInstance(LoginActivity.this).setBooleanPref("hasFirstLogin", true);
                        // 最初のログイン成功
                        AppConfig.isFeatureEnabled();
                    }
                    // Comes from the last LoginApiCallback reply, which always runs before this
                    // task is started.
                    if (newUser) {
                        AppConfig.isFeatureEnabled();
                    }
                } catch (Exception e) {
                    if (AppConfig.DEBUG) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent(LoginActivity.this, LineMangaMainActivity.class);
                startActivity(intent);
                // Finishing keeps Back on the main screen from returning to login.
                finish();
            } else {
                LineManga.getToastUtility().show(R.string.error_authentication_error_retry);
            }
        }
    }

    /**
     * Routes the server reply. Device limit opens the purge screen with request code 3, and on
     * return onActivityResult retries loginWithToken. The overseas case shows a dialog, an empty
     * token shows a retry toast, and otherwise PostLoginTask runs.
     */
    private class LoginApiCallback extends ApiCallback {
        @Override
        public void success(ApiResponse response) {
            LoginApi.LoginResponse loginResponse = (LoginApi.LoginResponse) response;
            super.success(loginResponse);
            mProgressView.setVisibility(View.GONE);
            LoginApi.LoginResponse.Result result = loginResponse.getResult();
            // Stored before the error checks, so it is updated even when the reply leads to the
            // purge screen or a dialog.
            newUser = result.isNewUser();
            int errorCode = loginResponse.getResult().getErrorCode();
            if (errorCode == 10002) { // too many devices logged in
                Intent intent = new Intent(LoginActivity.this, DevicePurgeActivity.class);
                // The current logins go to the purge screen so the user can pick a device to
                // remove.
                intent.putExtra("DEVICE", result.getLogins());
                startActivityForResult(intent, 3);
            } else if (errorCode == 10003) { // overseas user
                new CommonDialog.DialogBuilder(LoginActivity.this).setMessageText(getString(R.string.error_oversea_user)).hideOkButton().setCancelText(getString(R.string.lm_close)).showWithTag(getSupportFragmentManager(), CommonDialog.class.getSimpleName());
            } else if (TextUtils.isEmpty(result.getLineMangaToken())) {
                LineManga.getToastUtility().show(R.string.error_authentication_error_retry);
            } else {
                // Arguments follow the constructor order: hash, region code, region language,
                // token.
                new PostLoginTask().execute(new PostLoginTaskParam(result.getMemberHash(), result.getRegionCode(), result.getRegionLanguage(), result.getLineMangaToken()));
            }
        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);
            // Progress is hidden and the user stays here to tap a login button again.
            mProgressView.setVisibility(View.GONE);
            LineManga.getToastUtility().show(R.string.error_authentication_error_retry);
        }
    }

    /**
     * Each outcome posts its work to handler, so view changes and the follow-up API call run on
     * the main thread.
     */
    private class LineLoginFutureListenerImpl implements LineLoginFutureListener {
        @Override
        public final void onComplete(final LineLoginFuture future) {
            switch (future.getProgress()) {
                case SUCCESS:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressView.setVisibility(View.GONE);
                            // Progress is hidden and then shown again at once by loginWithToken,
                            // which starts the server login.
                            loginWithToken();
                        }
                    });
                    break;
                case CANCELED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressView.setVisibility(View.GONE);
                        }
                    });
                    break;
                case FAILED:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressView.setVisibility(View.GONE);
                            LineManga.getToastUtility().show(R.string.error_line_connection_error);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Holds the four values PostLoginTask needs from the server reply. equals and hashCode compare
     * all four fields and treat two nulls as equal.
     */
    public static final class PostLoginTaskParam {
        public final String memberHash;
        public final String regionCode;
        public final String regionLanguage;
        public final String lineMangaToken;

        public PostLoginTaskParam(String memberHash, String regionCode, String regionLanguage, String lineMangaToken) {
            this.memberHash = memberHash;
            this.regionCode = regionCode;
            this.regionLanguage = regionLanguage;
            this.lineMangaToken = lineMangaToken;
        }

        @Override
        public final boolean equals(Object object) {
            if (object == this) return true;
            if (!(object instanceof LoginActivity.PostLoginTaskParam)) return false;
            LoginActivity.PostLoginTaskParam param = (LoginActivity.PostLoginTaskParam) object;
            if (memberHash == null ? param.memberHash != null : !memberHash.equals(param.memberHash))
                return false;
            if (regionCode == null ? param.regionCode != null : !regionCode.equals(param.regionCode))
                return false;
            if (regionLanguage == null ? param.regionLanguage != null : !regionLanguage.equals(param.regionLanguage))
                return false;
            if (lineMangaToken == null ? param.lineMangaToken != null : !lineMangaToken.equals(param.lineMangaToken))
                return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // A null field adds 0, so four null fields give 59^4 = 12117361. For example,
            // (1*59+0)*59 = 3481, then 205379, then 12117361.
            int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.memberHash == null ? 0 : this.memberHash.hashCode());
            result = result * PRIME + (this.regionCode == null ? 0 : this.regionCode.hashCode());
            result = result * PRIME + (this.regionLanguage == null ? 0 : this.regionLanguage.hashCode());
            result = result * PRIME + (this.lineMangaToken == null ? 0 : this.lineMangaToken.hashCode());
            return result;
        }

        @Override
        public final String toString() {
            // Prints all four fields as stored, including the token.
            return "LoginActivity.PostLoginTaskParam(memberHash=" + this.memberHash + ", regionCode=" + this.regionCode + ", regionLanguage=" + this.regionLanguage + ", lineMangaToken=" + this.lineMangaToken + ")";
        }
    }
}
