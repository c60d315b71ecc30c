/*
 * Runs a chain of asynchronous steps that connects the user to the official account. Once the
 * prompt dialog's button is clicked, finish() calls proceed(). proceed() reads the cached status
 * and menuInfo and picks the next step, and that step's network callback stores its result and
 * calls proceed() again. The chain fetches the status if none is cached, tries one automatic add
 * when the status reports no relation, fetches menuInfo if none is cached, and finally opens the
 * account URL in a browser. inProgress blocks overlapping runs, canceled stops the chain at its
 * next step, and results go to listener, which the caller assigns.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.LineApi;
import jp.quatenex.linemanga.android.api.MyMenuApi;
import jp.quatenex.linemanga.android.api.SimpleResultResponse;
import jp.quatenex.linemanga.android.data.LineOfficialAccountStatusResult;
import jp.quatenex.linemanga.android.data.MyMenuInfo;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * LINE公式アカウントヘルパークラス.
 */
public class OfficialAccountHelper {

    /**
     * Both API clients are created once in the constructor and reused by every run.
     */
    private MyMenuApi myMenuApi;

    private LineApi lineApi;

    /**
     * Kept in a field so the click handler, which is created before the dialog exists, can dismiss
     * it later.
     */
    private CommonDialog dialog;

    /** 処理中であるかどうか. */
    private boolean inProgress;

    /** 公式アカウントの自動追加を試行済みかどうか. */
    private boolean relationAdded;

    /**
     * May be null. showPromptDialog then returns early, and openOfficialAccountUrl reports
     * onResult(false) instead of opening a browser.
     */
    private Context context;

    /** リスナ. */
    public OfficialAccountListener listener;

    /** キャンセルかどうか. */
    private boolean canceled;

    /** ステータス. */
    public LineOfficialAccountStatusResult.Status status;

    /** メニュー情報. */
    MyMenuInfo menuInfo;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public OfficialAccountHelper(Context context) {
        this.context = context;
        this.myMenuApi = LineManga.createApi(MyMenuApi.class);
        this.lineApi = LineManga.createApi(LineApi.class);
    }

    /**
     * 公式アカウントの追加を促すダイアログを表示する.
     */
    public final void showPromptDialog() {

        if (context == null) {
            return;
        }

        try {
            // The click handler given here dismisses the dialog and calls finish(false), so a
            // status cached by an earlier run is reused rather than fetched again.
            dialog = new AlertDialogHelper(context).buildDialogWithCancel(
                    context.getString(R.string.official_account_prompt_message_for_paid),
                    context.getString(R.string.official_account_prompt_accept_for_paid),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            finish(false);
                        }
                    }).dialog;
            // Showing needs the support FragmentManager, so with any other context the dialog is
            // built but never displayed.
            if (context instanceof FragmentActivity) {
                dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "CommonDialog");
            }
        } catch (final Exception e) {
            // Any exception while building or showing is swallowed and the prompt does not appear.
            // The trace is printed only when AppConfig.debugEnabled is set.
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * ヘルパー処理を開始する.
     *
     * @param closeShelf true の場合は取得済みのステータスを破棄する
     */
    public final void finish(boolean closeShelf) {

        // 処理中である場合は無視する
        if (inProgress) {
            // A repeated call while a run is pending is dropped, so two request chains never run
            // side by side on this helper.
            return;
        }

        // Resetting canceled lets a run start after cancel(). Resetting relationAdded allows one
        // new automatic add per run. status and menuInfo stay cached across runs unless closeShelf
        // clears status.
        inProgress = true;
        canceled = false;
        relationAdded = false;

        if (listener != null) {
            // Fires before any request is sent, even if the chain later fails.
            listener.onPromptAccepted();
        }

        // menuInfo is not cleared here, so a cached URL is still used after the status is fetched
        // again.
        if (closeShelf) {
            // 取得済みのステータスをクリア
            status = null;
        }

        proceed();
    }

    /**
     * ヘルパー処理をキャンセルする.
     */
    public final void cancel() {

        // Requests already queued are not aborted. The flag makes the next step return early, and
        // the null listener keeps their callbacks from reporting. Because inProgress is cleared at
        // once, finish() can start a new run right away.
        canceled = true;
        inProgress = false;
        listener = null;
    }

    /**
     * 状態に応じて自動で処理を行う.
     */
    private void proceed() {

        // Trace of a first run. With status null, fetchStatus runs and its callback returns here
        // with a status. If that status reports no relation, the add is tried once; if the add
        // fails, relationAdded is set and the chain goes on to menuInfo and then the URL. A status
        // with a relation skips the add.
        if (status != null) {
            // ステータスを取得済の場合
            if (status.isNoRelation() && !relationAdded) {
                // 公式アカウント未追加のユーザ / 公式アカウント追加
                addLineOfficialAccount();
            } else {
                // マイメニューAPIを叩く
                if (menuInfo == null) {
                    fetchMyMenuInfo();
                } else {
                    // 画面表示
                    openOfficialAccountUrl();
                }
            }
        } else {
            // ステータスを取得していない場合
            fetchStatus();
        }
    }

    /**
     * LINE公式アカウント のステータス取得API.
     */
    private void fetchStatus() {

        // キャンセルされている場合は、何もしない
        if (canceled) {
            // Each step checks canceled first and clears inProgress so the helper can be started
            // again. No listener method is called on this path.
            inProgress = false;
            return;
        }

        lineApi.getLineOfficialAccountStatus().enqueue(new ApiCallback() {
            @Override
            public void success(final ApiResponse apiResponse) {
                LineOfficialAccountStatusResult response = (LineOfficialAccountStatusResult) apiResponse;

                super.success(response);

                // ステータスを取得済
                if (response.getResult().getStatus() != null) {
                    // Storing the status before calling proceed() is what moves the chain forward.
                    // A result with no status ends the run as a failure.
                    status = response.getResult().getStatus();
                    proceed();
                } else {
                    inProgress = false;
                    if (listener != null) {
                        listener.onResult(false);
                    }
                }
            }

            @Override
            public void failure(final ApiResponse apiResponse) {

                super.failure(apiResponse);

                inProgress = false;
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        });
    }

    /**
     * マイメニュー情報取得API.
     */
    private void fetchMyMenuInfo() {

        // キャンセルされている場合は、何もしない
        if (canceled) {
            inProgress = false;
            return;
        }

        myMenuApi.getMyMenuInfo().enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse response) {

                SimpleResultResponse<MyMenuInfo> myMenuInfoResponse = (SimpleResultResponse<MyMenuInfo>) response;
                super.success(myMenuInfoResponse);

                // menuInfo is assigned even when null, so a null result is not cached and the next
                // run fetches it again.
                menuInfo = myMenuInfoResponse.getResult();
                if (menuInfo == null) {
                    inProgress = false;
                    if (listener != null) {
                        listener.onResult(false);
                    }
                    return;
                }

                // 画面表示
                proceed();
            }

            @Override
            public void failure(ApiResponse response) {
                super.failure(response);
                inProgress = false;
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        });
    }

    /**
     * 公式アカウント追加 API.
     */
    private void addLineOfficialAccount() {

        // キャンセルされている場合は、何もしない
        if (canceled) {
            inProgress = false;
            return;
        }

        lineApi.addLineOfficialAccount().enqueue(new ApiCallback() {
            @Override
            public void success(final ApiResponse apiResponse) {

                LineApi.AddLineOfficialAccountResponse response = (LineApi.AddLineOfficialAccountResponse) apiResponse;

                super.success(response);

                // 追加に失敗したかどうか
                boolean result = true;
                // A missing result body counts as success. Only a result whose failed() is true
                // sends the chain on to open the URL. A successful add ends the run with
                // onResult(true) and opens no URL.
                if (response.getResult() != null && response.getResult().failed()) {
                    result = false;
                }
                if (result) {
                    inProgress = false;
                    if (listener != null) {
                        listener.onResult(true);
                    }
                } else {
                    // 追加できなかったので公式アカウントのURLを開く
                    relationAdded = true;
                    // Without this flag proceed() would try the add again and loop. With it, the
                    // chain moves on to menuInfo and the URL.
                    proceed();
                }
            }

            @Override
            public void failure(final ApiResponse apiResponse) {

                super.failure(apiResponse);

                inProgress = false;
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        });
    }

    /**
     * 公式アカウントのURLを開く.
     */
    private void openOfficialAccountUrl() {

        if (canceled) {
            inProgress = false;
            return;
        }

        // menuInfo is non-null here, because proceed() calls this method only once it is cached.
        if (!TextUtils.isEmpty(menuInfo.getLineOfficialAccountUrl())) {
            if (context != null) {
                Utils.openExternalBrowser(context, menuInfo.getLineOfficialAccountUrl());
                if (listener != null) {
                    listener.onOpened();
                }
            } else {
                if (listener != null) {
                    listener.onResult(false);
                }
            }
        } else {
            if (listener != null) {
                listener.onNoUrl();
            }
        }

        // Reached on every outcome past the cancel check, so the helper is free for the next run.
        inProgress = false;
    }

    /**
     * 公式アカウント処理のリスナー.
     */
    public interface OfficialAccountListener {

        /**
         * 処理を開始したときに呼ばれる.
         */
        void onPromptAccepted();

        /**
         * 処理の結果を返す.
         *
         * @param result true:成功・false:失敗
         */
        void onResult(boolean result);

        /**
         * URLを開いたときに呼ばれる.
         */
        void onOpened();

        /**
         * URL が無い場合に呼ばれる.
         */
        void onNoUrl();
    }

}
