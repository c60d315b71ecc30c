/*
 * Drives the purchase and free-read confirmation popup for one volume of a periodic product, from
 * the tap on a book to a coin purchase. selectBook picks one of three paths: a free-read dialog
 * when no wait remains and charging is allowed, a background check of login, region and coin
 * balance before a paid or offer dialog, or a plain waiting-time dialog. Each path builds a title
 * and subtitle and ends in showConfirmDialog, which adds the buttons, keeps the open dialog in a
 * field, and logs impressions and clicks. The purchasing flag and a tagged progress dialog cover
 * the background check and the commit request, and results come back through
 * PeriodicBookUtilListener.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.BaseVideoRewardActivity;
import jp.quatenex.linemanga.android.CoinPurchaseActivity;
import jp.quatenex.linemanga.android.CommentListActivity;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.ShortenChargeActivity;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.CoinData;
import jp.quatenex.linemanga.android.data.PeriodicBookCommitResult;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.RegionInfo;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.eventbus.ChargeConfirmDialogDismiss;
import jp.quatenex.linemanga.android.exception.AuthException;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * 定期購読本の購入関連パッケージ
 */
public class PeriodicBookPurchaseManager {

    /**
     * Set once in the constructor. It is true only when a product exists, the product enables
     * movie reward, and the host activity is a BaseVideoRewardActivity.
     */
    private boolean movieRewardAvailable;
    /**
     * Left-hand icon of the coin purchase button built by createButtonView.
     */
    private static final int ICON_COIN_BLACK = R.drawable.popup_icon_coin_black;

    /**
     * 定期購読本の単巻購入関連イベントコールバック
     */
    public interface PeriodicBookUtilListener {
        /**
         * Called after a commit request whose successful response still carries an error code.
         */
        void onPurchaseFailed();
        /**
         * Called with the book's id after a commit whose result has no error code, before the
         * completion toast is shown.
         */
        void onPurchaseSucceeded(String bookId);
        /**
         * Called with the book's id when the read-free button of a free dialog is tapped, before
         * the dialog is dismissed.
         */
        void onFreeRead(String bookId);
    }

    /**
     * Host activity. Its fragment manager shows every dialog here, and its type picks the
     * analytics screen names.
     */
    FragmentActivity activity;
    Product product;
    /**
     * Set from the start of a state check or a coin commit until its result arrives. While it is
     * set, startStateCheck returns at once, so repeated taps don't start a second check.
     */
    boolean purchasing; // プログレスダイアログ
    PeriodicBookUtilListener listener;

    /**
     * Confirmation dialog last built by showConfirmDialog. While it reports showing, no new one
     * opens, and each button handler dismisses it.
     */
    private CommonDialog dialog;
    /**
     * Created once per manager and used only for the coin commit request.
     */
    private PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
    /**
     * Last book passed to selectBook while a product was present. setCompact reopens the dialog
     * for this book.
     */
    private Book currentBook;
    /**
     * Chooses the narrow dialog layout and tighter button padding. It changes only through
     * setCompact, which ignores tablets.
     */
    private boolean compact = false;

    /**
     * Outcome of the background check. A non-null error means the steps after the failing one did
     * not run, so regionInfo and coinData may be null.
     */
    static class CheckStateResult {
        RegionInfo regionInfo;
        CoinData coinData;
        Exception error;
    }


    /**
     * Runs checkState on a background thread. Callers override onPostExecute, which AsyncTask runs
     * on the main thread, to read the result.
     */
    class CheckStateTask extends AsyncTask<Void, Void, CheckStateResult> {
        @Override
        protected CheckStateResult doInBackground(Void... params) {
            return checkState();
        }
        /**
         * Steps run in order, and each failure stops the chain: verify the user, refresh the
         * region, then fetch coins. For example, a failed verification returns with only error
         * set, and a changed region returns with regionInfo but no coinData.
         */
        private CheckStateResult checkState() {
            CheckStateResult state = new CheckStateResult();
            API api = new API(activity);
            try {
                // 認証しておく
                boolean verify = api.verifyUser();
                if (!verify) {
                    // A false verification becomes an AuthException, so it takes the same error
                    // path as a thrown exception.
                    throw new AuthException();
                }
            } catch (Exception e) {
                state.error = e;
                e.printStackTrace();
                return state;
            }
            AppConfig.isFeatureEnabled();
            // リージョンチェック
            try {
                RegionInfo regionInfo = api.updateRegion();
                DebugLog.debug("regionCode:%s isServicingRegion:%b isChangeRegion:%b",
                        regionInfo.getRegionCode(),
                        regionInfo.isServicingRegion(),
                        regionInfo.isChangeRegion());
                state.regionInfo = regionInfo;
                // リージョンが変わっていた場合、もしくは購入可能リージョンでないと判断した場合、
                // コインの取得とかしない
                if (regionInfo.isChangeRegion() || !regionInfo.isServicingRegion()) {
                    return state;
                }
            } catch (Exception e) {
                // 通信エラーはエラーメッセージ出して、次にはいかない
                state.error = e;
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
                return state;
            }
            try {
                CoinData coinData = api.getCoinData();
                state.coinData = coinData;
            } catch (Exception e) {
                // 通信良くなかったら、次にいかない
                state.error = e;
                // The error is kept and the state is still returned, so onPostExecute shows the
                // error instead of building a dialog.
                e.printStackTrace();
            }
            return state;
        }
    }

    /**
     * Shows a non-cancelable progress dialog and runs CheckStateTask. On the main thread it turns
     * the result into an error, a region dialog, the region-change screen, or the purchase
     * confirmation.
     */
    private void startStateCheck(final Book book) {
        // Does nothing while another check or commit is running, or once the activity is gone.
        if (purchasing || activity == null) return;
        purchasing = true;
        final FragmentManager fm = activity.getSupportFragmentManager();
        showProgressDialog(fm);
        new CheckStateTask() {
            @Override
            protected void onPostExecute(CheckStateResult state) {
                purchasing = false;
                DebugLog.trace();
                if (fm != null) {
                    // Looked up by the class-name tag that showProgressDialog used, so this
                    // dismisses the dialog shown just before the task started.
                    SimpleProgressDialogFragment dialog = (SimpleProgressDialogFragment) fm.findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                }
                // Any error from the three steps ends here, before coinData (which may then be
                // null) is read.
                if (state.error != null) {
                    Utils.showError(activity, state.error);
                    return;
                }
                RegionInfo regionInfo = state.regionInfo;
                if (regionInfo != null) {
                    if (!regionInfo.isServicingRegion()) {
                        // 購入リージョンでない場合、制限メッセージ出す
                        if (activity != null) {
                            new CommonDialog.DialogBuilder(activity)
                                    .setMessageText(activity.getString(R.string.error_no_service_region))
                                    .hideOkButton()
                                    .setCancelText(activity.getString(R.string.lm_close))
                                    .showWithTag(activity.getSupportFragmentManager(), "dialog_tag_no_service_region_message");
                        }
                        return;
                    } else if (regionInfo.isChangeRegion()) {
                        // リージョンが変わっている場合、リージョン設定画面に行く
                        if (activity != null) {
                            Intent intent = LineMangaMainActivity.createRegionChangeIntent(activity);
                            activity.startActivity(intent);
                        }
                        return;
                    }
                }

                // リージョンが変わっていない場合、続いてコインのチェック
                final CoinData coinData = state.coinData;
                // Title: an optional repurchase notice, an optional wait time, a line break if
                // either was added, then the offer or price confirmation text.
                StringBuilder sb = new StringBuilder();

                if (book.is_read()) {
                    sb.append(activity.getString(R.string.confirmation_for_repurchase));
                }

                if (book.allowCharge && product.getWaitingLeftSecond() > 0) {
                    // 待ち時間残っているから待ち時間を出す
                    sb.append(activity.getString(R.string.periodic_purchase_charge_waiting_time, DateFormatUtils.formatDurationMinutes(activity, product.getWaitingLeftSecond())));
                }

                // Example: a book already read with no wait gives the repurchase text, a newline,
                // then the confirmation. A fresh book with no wait gets no leading newline.
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                String chargeConfirm;
                int availVideo = 0;
                // With charging allowed and at least one shortening offer, intro_7 is used when
                // both offers are on, intro_3 for movie reward only, and intro_1 for friend share
                // only.
                if (book.allowCharge && (product.enableMovieReward || product.enableFriendShare)) {
                    int text;
                    if (product.enableMovieReward && product.enableFriendShare) {
                        text = R.string.shorten_charge_intro_7;
                    } else {
                        text = product.enableMovieReward ? R.string.shorten_charge_intro_3 : R.string.shorten_charge_intro_1;
                    }
                    chargeConfirm = activity.getString(text);
                    // availVideo becomes 1 only when movie reward is enabled but canVideoReward is
                    // false. In that case the watched line is added to the subtitle below.
                    if (!product.canVideoReward && product.enableMovieReward) {
                        availVideo = 1;
                    }
                } else {
                    // Shortenが出ない場合は単巻購入の確認を出す
                    int text = book.allowCharge ? R.string.confirmation_for_episode_purchase : R.string.confirmation_for_episode_purchase_only;
                    chargeConfirm = activity.getString(text, Utils.formatNumber(book.getSellingPrice()));
                }
                sb.append(chargeConfirm);

                // Subtitle, in order: the episode-number prefix when a volume number exists, the
                // book name, the coin balance for priced books, the expiry text, the optional
                // watched line, and a trailing newline.
                StringBuilder msg = new StringBuilder();
                if (book.getEpisodeVolume() != null) {
                    msg.append(activity.getString(R.string.episode_no, String.valueOf(book.getEpisodeVolume())))
                            .append(".")
                            .append(" ");
                }
                msg.append(book.getName());
                if (book.sellingPrice > 0) {
                    msg.append("\n")
                            .append(activity.getString(R.string.amount_of_my_coin, Utils.formatNumber(coinData.getTotalCoin())));
                }

                msg.append("\n")
                        .append(buildExpirationText(book.expirationSec));
                if (availVideo != 0) {
                    // 動画を視聴済みの場合
                    msg.append("\n").append(activity.getText(R.string.shorten_charge_cm_title_watched));
                }
                msg.append("\n");
                // Coin buying is possible when the balance covers the price. For example, a
                // balance of 50 and a price of 60 give false, so the coin button opens the coin
                // purchase screen instead of committing.
                showConfirmDialog(book, sb.toString(), msg.toString(), false, book.sellingPrice, coinData.getTotalCoin() >= book.sellingPrice);
            }
        }.execute();
    }

    /**
     * Returns the full-period text when expireSec is zero or less, or at least expirationDays in
     * seconds; otherwise it returns the remaining whole hours. With expirationDays 3 (259200 s), 0
     * or 300000 gives the 3-day text, 7200 gives 2 hours, and 5399 gives 1 hour because the
     * division truncates.
     */
    private String buildExpirationText(long expireSec) {
        if (expireSec <= 0 || expireSec >= product.expirationDays * 24 * 60 * 60) {
            return activity.getString(R.string.viewable_for_x_days, String.valueOf(product.expirationDays));
        }
        int hour = (int) (expireSec / 3600);
        return activity.getString(R.string.periodic_purchase_read_limitation_time, hour);
    }

    /**
     * Free-read dialog: isFree is true and the coin price is 0, so showConfirmDialog adds the
     * read-free button and no coin button.
     */
    private void showChargeDialog(final Book book) {
        StringBuilder sb = new StringBuilder();

        if (book.is_read()) {
            sb.append(activity.getString(R.string.confirmation_for_repurchase));
        }
        sb.append(activity.getString(R.string.periodic_purchase_charge_confirm));

        StringBuilder msg = new StringBuilder();
        if (book.getEpisodeVolume() != null) {
            msg.append(activity.getString(R.string.episode_no, String.valueOf(book.getEpisodeVolume())))
                    .append(".")
                    .append(" ");
        }
        msg.append(book.getName())
                .append("\n")
                .append(buildExpirationText(book.expirationSec))
                .append("\n");

        showConfirmDialog(book, sb.toString(), msg.toString(), true, 0, false);
    }

    /**
     * Shown when neither free reading nor the state check applies. selectBook reaches it only when
     * charging with friend share is off, and it passes coin price 0, so the dialog has only the
     * header, the comments link and cancel.
     */
    private void showWaitingDialog(final Book book) {
        StringBuilder sb = new StringBuilder();
        if (book.is_read()) {
            sb.append(activity.getString(R.string.confirmation_for_repurchase));
        }
        sb.append(activity.getString(R.string.periodic_purchase_charge_waiting_time,
                DateFormatUtils.formatDurationMinutes(activity, product.getWaitingLeftSecond())));

        StringBuilder msg = new StringBuilder();
        if (book.getEpisodeVolume() != null) {
            msg.append(activity.getString(R.string.episode_no, String.valueOf(book.getEpisodeVolume())))
                    .append(".")
                    .append(" ");
        }
        msg.append(book.getName())
                .append("\n")
                .append(buildExpirationText(book.expirationSec))
                .append("\n");

        showConfirmDialog(book, sb.toString(), msg.toString(), false, 0, false);
    }

    /**
     * A layout change while a dialog is open closes that dialog and rebuilds it for currentBook
     * after 300 ms. showConfirmDialog declines to open while the old dialog still reports showing.
     */
    public final void setCompact(boolean compact) {
        if (Utils.isTablet(activity)) {
            return;
        }
        // Only a real change acts, so setting the same value twice does nothing.
        if (this.compact != compact) {
            this.compact = compact;
            if (dialog != null && dialog.isDialogShowing()) {
                dialog.dismiss();
                // The Handler binds to the calling thread's looper, so this must be called from a
                // thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectBook(currentBook);
                    }
                }, 300);
            }
        }
    }

    /**
     * product may be null, and selectBook then does nothing.
     */
    public PeriodicBookPurchaseManager(FragmentActivity activity, Product product, PeriodicBookUtilListener listener) {
        this.activity = activity;
        this.product = product;
        this.listener = listener;
        this.movieRewardAvailable = product != null && product.enableMovieReward && activity instanceof BaseVideoRewardActivity;
    }

    /**
     * Entry point for each tapped book. A null book or a null product is ignored, and currentBook
     * is left unchanged.
     */
    public final void selectBook(Book book) {
        if (book == null) {
            return;
        }
        if (product == null) {
            return;
        }
        this.currentBook = book;
        // Order matters. A product with no wait left and charging allowed always gets the free
        // dialog, even for a priced book. Only after that do a price or offers lead to the state
        // check. Examples: wait 0 with allowCharge gives the free dialog; wait 120 s with
        // paymentRequired and price 60 gives the check; wait 120 s, price 0 and no offers gives
        // the waiting dialog.
        if (product.getWaitingLeftSecond() == 0 && book.allowCharge) {
            // 待ち時間が残っていなければ無料で読める
            showChargeDialog(book);
        } else if ((book.paymentRequired && book.sellingPrice > 0) || (book.allowCharge && (product.enableMovieReward || product.enableFriendShare))) {
            // 有料の本か、動画視聴・友だち招待が使える製品は購入確認の前に状態チェック
            startStateCheck(book);
        } else {
            showWaitingDialog(book);
        }
    }

    /**
     * title and subtitle fill the header, and isFree adds the read-free button. A coinPrice above
     * 0 adds a coin button labeled with that price, and purchasableByCoin decides whether that
     * button commits or opens coin purchase.
     */
    final void showConfirmDialog(final Book book, String title, String subtitle, final boolean isFree, final int coinPrice, final boolean purchasableByCoin) {
        // Only one confirmation at a time: a call made while one is showing is dropped.
        if (dialog != null && dialog.isDialogShowing()) return;
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(activity);
        if (compact) {
            builder.useNarrowLayout();
        }
        View titleView = LayoutInflater.from(activity).inflate(R.layout.periodic_purchase_confirm_header, null);
        TextView tv = (TextView) titleView.findViewById(jp.quatenex.linemanga.android.R.id.title);
        tv.setText(title);
        ((TextView) titleView.findViewById(jp.quatenex.linemanga.android.R.id.subtitle)).setText(subtitle);
        builder.addExtraView(titleView, null);
        Resources resources = activity.getResources();
        // The friend-share link appears only in non-free dialogs for chargeable books whose
        // product has friend share on.
        final boolean showShorten = !isFree && book.allowCharge && product.enableFriendShare;
        if (!isFree && book.allowCharge && product.enableMovieReward && movieRewardAvailable) {
            AppConfig.isFeatureEnabled();
        }
        final boolean showCoin = coinPrice > 0;
        // chargeTypes and screen are fixed here and shared by every tracking call from this
        // dialog. So the impression and all clicks carry the same popup type and menu name.
        final String chargeTypes = buildChargeTypes(showCoin, showShorten);
        final String screen = getPopupActionName(isFree);
        View.OnClickListener onLinkListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens comments only when the book has an id. The dialog is dismissed and the
                // click is tracked either way.
                if (!TextUtils.isEmpty(book.id) && activity != null) {
                    Intent intent = CommentListActivity.createBookIntent(activity, book.id, book.episodeVolume);
                    activity.startActivity(intent);
                }
                if (dialog != null && dialog.isDialogShowing()) {
                    dialog.dismiss();
                }
                trackEvent(screen, chargeTypes, "comment");
            }
        };
        View.OnClickListener onCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isDialogShowing()) {
                    dialog.dismiss();
                }
                trackEvent(screen, chargeTypes, "cancel");
            }
        };
        if (isFree) {
            View.OnClickListener onFreeReadListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFreeRead(book.id);
                    }
                    if (dialog != null && dialog.isDialogShowing()) {
                        dialog.dismiss();
                    }
                    trackEvent(screen, chargeTypes, "free");
                }
            };
            // Clears any compound drawable on the header title in the free dialog.
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            builder.addExtraView(createButtonView(activity.getString(R.string.read_free),
                    0, resources.getColor(R.color.manga_yellow), resources.getColor(R.color.real_black)), onFreeReadListener);
        } else if (showShorten) {
            // In this row the video button is hidden, and the friend button launches
            // ShortenChargeActivity with the product and the book id.
            View linkButtons = LayoutInflater.from(activity).inflate(R.layout.common_dialog_charge_btn_layout, null);
            TextView video = (TextView) linkButtons.findViewById(jp.quatenex.linemanga.android.R.id.video_btn);
            video.setVisibility(View.GONE);
            TextView friend = (TextView) linkButtons.findViewById(jp.quatenex.linemanga.android.R.id.friend_btn);
            if (showShorten) {
                friend.setVisibility(View.VISIBLE);
                friend.setText(R.string.shorten_charge_friend_dialog_btn);
                friend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            ShortenChargeActivity.start(activity, product, book.id);
                        }
                        if (dialog != null && dialog.isDialogShowing()) {
                            dialog.dismiss();
                        }
                        trackEvent(screen, chargeTypes, "friend_invite");
                    }
                });
            } else {
                friend.setVisibility(View.GONE);
            }
            builder.addExtraView(linkButtons, null);
        } else if (coinPrice > 0) {
            // In a coin-only dialog the header title drawables are cleared as well.
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        if (showCoin) {
            View.OnClickListener onCoinListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With enough coins this commits the purchase; otherwise it opens the coin
                    // purchase screen.
                    if (purchasableByCoin) {
                        // Set before the request so a state check cannot start until the response
                        // arrives.
                        purchasing = true;
                        final FragmentManager fm = activity.getSupportFragmentManager();
                        showProgressDialog(fm);
                        // The request is asynchronous. The confirmation dialog is dismissed below
                        // right after enqueueing, not when the response comes back.
                        periodicApi.postCommit(book.id, book.sellingPrice).enqueue(new ApiCallback() {
                            @Override
                            public void success(ApiResponse res) {
                                PeriodicBookCommitResult commitResult = (PeriodicBookCommitResult) res;
                                super.success(commitResult);
                                // The flag and the progress dialog are cleared before the result
                                // is read, so both outcomes leave the screen usable.
                                purchasing = false;
                                DebugLog.trace();
                                if (fm != null) {
                                    SimpleProgressDialogFragment dialog = (SimpleProgressDialogFragment) fm.findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
                                    if (dialog != null) {
                                        dialog.dismissAllowingStateLoss();
                                    }
                                }
                                PeriodicBookCommitResult.Result result = commitResult.getResult();
                                // An error code inside a successful response counts as failure.
                                // The two listed codes each get their own message, any other
                                // non-empty code is shown inside the general message, an empty one
                                // gets the plain failure text, and then onPurchaseFailed is
                                // called.
                                if (result.hasErrorCode()) {
                                    String errorCode = result.getErrorCode();
                                    if (activity != null) {
                                        if ("030005".equals(errorCode)) {
                                            LineManga.getToastUtility().show(activity.getString(R.string.error_purchase_no_longer_available), Toast.LENGTH_SHORT);
                                        } else if ("10007".equals(errorCode)) {
                                            LineManga.getToastUtility().show(activity.getString(R.string.error_book_not_supported), Toast.LENGTH_SHORT);
                                        } else if (!TextUtils.isEmpty(errorCode)) {
                                            LineManga.getToastUtility().show(activity.getString(R.string.error_purchase_failed_with_error_code, errorCode), Toast.LENGTH_SHORT);
                                        } else {
                                            LineManga.getToastUtility().show(activity.getString(R.string.error_purchase_failed), Toast.LENGTH_SHORT);
                                        }
                                    }

                                    if (listener != null) {
                                        listener.onPurchaseFailed();
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onPurchaseSucceeded(book.id);
                                    }
                                    LineManga.getToastUtility().showResource(R.string.purchase_completed);

                                    try {
                                        if (book.sellingPrice > 0) {
                                            AppConfig.isFeatureEnabled();
                                        }
                                    } catch (Exception e) {
                                        if (AppConfig.debugEnabled) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void failure(ApiResponse res) {
                                super.failure(res);
                                purchasing = false;
                                DebugLog.trace();
                                if (fm != null) {
                                    SimpleProgressDialogFragment dialog = (SimpleProgressDialogFragment) fm.findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
                                    if (dialog != null) {
                                        dialog.dismissAllowingStateLoss();
                                    }
                                }

                                // Uses the same message mapping when the failed response has an
                                // error code; otherwise the default error is shown.
                                if (res.getError() != null && res.getError().getErrorCode() != null) {
                                    String errorCode = res.getError().getErrorCode();
                                    if (activity != null) {
                                        if ("030005".equals(errorCode)) {
                                            LineManga.getToastUtility().show(activity.getString(R.string.error_purchase_no_longer_available), Toast.LENGTH_SHORT);
                                        } else if ("10007".equals(errorCode)) {
                                            LineManga.getToastUtility().show(activity.getString(R.string.error_book_not_supported), Toast.LENGTH_SHORT);
                                        } else if (!TextUtils.isEmpty(errorCode)) {
                                            LineManga.getToastUtility().show(activity.getString(R.string.error_purchase_failed_with_error_code, errorCode), Toast.LENGTH_SHORT);
                                        } else {
                                            LineManga.getToastUtility().show(activity.getString(R.string.error_purchase_failed), Toast.LENGTH_SHORT);
                                        }
                                    }
                                } else {
                                    Utils.showDefaultError(activity);
                                }
                            }
                        });
                    } else {
                        // コインが足りない場合はチャージ画面に飛ばして
                        if (activity != null) {
                            Intent intent = new Intent(activity, CoinPurchaseActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                    if (dialog != null && dialog.isDialogShowing()) {
                        dialog.dismiss();
                    }
                    // The coin click is tracked whether it committed or went to coin purchase.
                    trackEvent(screen, chargeTypes, "coin");
                }
            };
            builder.addExtraView(createButtonView(activity.getString(R.string.read_with_coin, coinPrice),
                    ICON_COIN_BLACK, resources.getColor(R.color.real_black), resources.getColor(R.color.manga_yellow)), onCoinListener);
        }
        // The bottom row reuses the charge button layout: the video button becomes the comments
        // link, the friend button becomes cancel, and the divider is shown.
        View linkButtons = LayoutInflater.from(activity).inflate(R.layout.common_dialog_charge_btn_layout, null);
        View btnDivilder = linkButtons.findViewById(jp.quatenex.linemanga.android.R.id.btn_divider);
        btnDivilder.setVisibility(View.VISIBLE);
        TextView video = (TextView) linkButtons.findViewById(jp.quatenex.linemanga.android.R.id.video_btn);
        video.setText(R.string.view_comments);
        video.setOnClickListener(onLinkListener);
        TextView friend = (TextView) linkButtons.findViewById(jp.quatenex.linemanga.android.R.id.friend_btn);
        friend.setText(R.string.lm_cancel);
        friend.setOnClickListener(onCancelListener);
        View btnDetail = linkButtons.findViewById(jp.quatenex.linemanga.android.R.id.btn_detail);
        btnDetail.setBackgroundColor(resources.getColor(R.color.white_seven));
        // Standard buttons are hidden, so only the added views act. Every dismissal, by button or
        // otherwise, posts ChargeConfirmDialogDismiss on the default EventBus.
        builder.addExtraView(linkButtons, null).hideButtons()
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        EventBus.getDefault().post(new ChargeConfirmDialogDismiss());
                    }
                });
        // Kept in the field so the showing guard, the button handlers and setCompact can reach it.
        dialog = builder.dialog;
        attachDialog(dialog);
        dialog.show(activity.getSupportFragmentManager(), "CommonDialog");
        // A null action makes trackEvent log an impression rather than a click.
        trackEvent(screen, chargeTypes, null);
    }

    /**
     * Shows a non-cancelable progress dialog tagged with the class simple name, and callers find
     * it by that tag to dismiss it. Exceptions from showing are swallowed and printed only in
     * debug builds.
     */
    private static void showProgressDialog(FragmentManager fm) {
        DebugLog.trace();
        if (fm == null) {
            return;
        }
        try {
            SimpleProgressDialogFragment progressDialogFragment = SimpleProgressDialogFragment.newInstance();
            progressDialogFragment.setCancelable(false);
            progressDialogFragment.show(fm, SimpleProgressDialogFragment.class.getSimpleName());
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives a BaseFragmentActivity a reference to the dialog; other activity types get nothing.
     */
    private void attachDialog(CommonDialog dialog) {
        if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).dialog = dialog;
        }
    }

    /**
     * Builds a comma-joined list for analytics. Both flags give "coin,friend", friend alone gives
     * "friend", and neither gives an empty string, which trackEvent then omits.
     */
    private static String buildChargeTypes(boolean hasCoin, boolean hasShorten) {
        String chargeTypes = "";
        if (hasCoin) {
            chargeTypes = "coin";
        }
        if (hasShorten) {
            if (chargeTypes.length() > 0) {
                chargeTypes += ",";
            }
            chargeTypes += "friend";
        }
        return chargeTypes;
    }

    /**
     * With an action a click is logged; without one, an impression. The product id is wrapped in
     * braces, for example id 12 becomes "{12}".
     */
    private void trackEvent(String screen, String chargeTypes, String action) {
        LineAnalyticsUtil.ParamBuilder builder = new LineAnalyticsUtil.ParamBuilder();
        builder.setScreen(getPopupScreenName()).setMenu(screen);
        if (product != null) {
            builder.setProductId("{" + product.id + "}");
        }
        if (!TextUtils.isEmpty(chargeTypes)) {
            builder.put("popup_type", chargeTypes);
        }
        if (!TextUtils.isEmpty(action)) {
            builder.setClickTarget(action);
            LineAnalyticsUtil.trackClick(builder.params);
        } else {
            LineAnalyticsUtil.trackImpression(builder.params);
        }

    }

    /**
     * The main activity gets the description screen name; any other host gets the endguide one.
     */
    private String getPopupScreenName() {
        if (activity instanceof LineMangaMainActivity) {
            return "description_periodic_popup";
        } else {
            return "endguide_periodic_popup";
        }
    }

    /**
     * "full" marks free dialogs and "notfull" all others, under the same host-based prefix as the
     * screen name.
     */
    private String getPopupActionName(boolean isFree) {
        if (activity instanceof LineMangaMainActivity) {
            return isFree ? "description_periodic_popup_full" : "description_periodic_popup_notfull";
        } else {
            return isFree ? "endguide_periodic_popup_full" : "endguide_periodic_popup_notfull";
        }
    }

    /**
     * Returns null without an activity. A non-zero background also hides the divider, zero color
     * arguments keep the layout defaults, and the message is parsed as HTML.
     */
    private View createButtonView(String message, int icon, int backgroundColor, int textColor) {
        if (activity == null) {
            return null;
        }
        View contentView = LayoutInflater.from(activity).inflate(R.layout.common_dialog_single_line_btn_layout, null);
        if (backgroundColor != 0) {
            View bg = contentView.findViewById(jp.quatenex.linemanga.android.R.id.base);
            bg.setBackgroundColor(backgroundColor);
            View divider = contentView.findViewById(jp.quatenex.linemanga.android.R.id.divider);
            divider.setVisibility(View.GONE);
        }
        TextView tv = (TextView) contentView.findViewById(jp.quatenex.linemanga.android.R.id.btn_text);
        tv.setText(Html.fromHtml(message));
        if (textColor != 0) {
            tv.setTextColor(textColor);
        }
        if (icon != 0) {
            tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        }
        // Compact mode sets all four paddings to 70% of the top padding. The compound assignment
        // truncates, so 15 becomes 10.
        if (compact) {
            int dwt = tv.getPaddingTop();
            dwt *= 0.7f;
            tv.setPadding(dwt, dwt, dwt, dwt);
        }
        return contentView;
    }
}
