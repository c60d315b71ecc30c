/*
 * Lets the user pick several not-yet-purchased volumes of one product and buy them together with
 * coins. The product's book list is loaded from BookApi using the id passed in the intent. The
 * ListView's checked positions drive calculateSelection, which rebuilds selectedBooks and the
 * price totals that refreshPriceViews shows on the bottom bar. Tapping the bottom bar runs a
 * coin-check task, then a confirmation dialog, then a purchase task whose progress is written into
 * a progress dialog found by fragment tag. Bought books are queued for download, and the user goes
 * to the bookshelf tab, or sees an interruption dialog on partial failure; that dialog waits for
 * onStart if the state is already saved.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.linemanga.android.adapter.BulkPurchaseListAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.ProductWithSeriesListResponse;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.CoinData;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.RegionInfo;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.service.DownloadService;
import jp.quatenex.linemanga.android.service.ServiceUtil;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.task.BulkPurchaseCheckCoinTask;
import jp.quatenex.linemanga.android.task.BulkPurchaseTask;
import jp.quatenex.linemanga.android.ui.StrikeThroughTextView;
import jp.quatenex.linemanga.android.utils.AlertDialogHelper;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.CustomSpannableManager;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.Utils;

/**
 * Implements AlertDialogFragment.AlertDialogInterface so that any AlertDialogFragment tagged
 * "finish_activity_dialog" closes the activity on a button press as well as on cancel.
 */
public class BulkPurchaseActivity extends BaseFragmentActivity implements AlertDialogFragment.AlertDialogInterface {

    /**
     * Fragment tag of the purchase progress dialog; updateProgressMessage uses it to find or
     * create the dialog, and dismissBulkProgressDialog uses it to remove the dialog.
     */
    private static final String PROGRESS_DIALOG_TAG = "purchase_progress_dialog";
    /**
     * Overlay shown while the book list loads and while the coin check runs; callbacks null-check
     * it before hiding it.
     */
    RelativeLayout progressBar;
    private ListView bookList;
    private View mainView;
    private CheckBox allSelectCheckBox;
    private BulkPurchaseListAdapter adapter;
    private TextView buyInfoText;
    private StrikeThroughTextView priceText;
    private TextView sellingPriceText;
    private RelativeLayout bottomArea;
    private TextView bonusCoinInfoText;

    /**
     * Sum of local_price over selected books that have both a local price and a currency code;
     * null when no selected book has both, which hides the approximate-price text.
     */
    private Double localPrice;
    /**
     * Currency of the last selected book that had a local price, so a mixed-currency selection is
     * labelled with only one code.
     */
    private String currencyCode;
    private CheckIntervalBoolean clickGuard;

    /**
     * Number of listed books with finOfPurchase false; shown as the denominator in the button
     * text, and zero triggers the "nothing to buy" dialog.
     */
    private int unpurchasedCount;
    /**
     * Totals over the current selection, all reset and recomputed by calculateSelection;
     * totalPrice is compared with the user's coin balance before purchase.
     */
    private int totalRegularPrice;
    int totalPrice;
    private int totalBonusCoin;
    /**
     * Rebuilt on every calculateSelection call; this same list is handed to BulkPurchaseTask and
     * supplies the counts shown in the progress, confirm and interruption messages.
     */
    ArrayList<Book> selectedBooks = new ArrayList<Book>();

    CommonDialog interruptionDialog;
    /**
     * Completed count from the last purchase, kept so that onStart can show a deferred
     * interruption dialog with the right number.
     */
    int purchasedCount;

    private String productId;

    /**
     * Set while a list request is in flight so that loadBulkPurchaseList ignores a second call
     * until the callback clears it.
     */
    private boolean isLoading;
    private Handler handler;
    private CommonDialog finishDialog;

    /**
     * Non-null only while the task runs; the click handlers start a new task only when the field
     * is null, and the task's callbacks reset it.
     */
    BulkPurchaseCheckCoinTask checkCoinTask = null;
    BulkPurchaseTask purchaseTask = null;

    String productName;
    /**
     * pendingInterruption records an interruption dialog that could not be shown because
     * stateSaved was true between onSaveInstanceState and the next onStart.
     */
    private boolean pendingInterruption;
    private boolean stateSaved;

    private BookApi bookApi = LineManga.createApi(BookApi.class);

    /**
     * The "product_id" extra set here is read back in onCreate; a null or empty id makes the
     * activity show an error and finish.
     */
    public static Intent createIntent(Context context, String productId) {
        Intent intent = new Intent(context, BulkPurchaseActivity.class);
        intent.putExtra("product_id", productId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bulk_purchase_activity);
        TextView headerTitle = (TextView) findViewById(R.id.header_center_text_title);
        headerTitle.setText(R.string.bulk_purchase);
        headerTitle.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        productId = intent.getStringExtra("product_id");
        DebugLog.log("mProductId:%s", productId);

        // Stop before any views or listeners are set up, because nothing can be loaded without a
        // product id.
        if (TextUtils.isEmpty(productId)) {
            Utils.showDefaultError(this);
            finish();
            return;
        }

        bottomArea = (RelativeLayout) findViewById(R.id.bottom_area);
        buyInfoText = (TextView) findViewById(R.id.buy_info_text);
        priceText = (StrikeThroughTextView) findViewById(R.id.pricetext);
        sellingPriceText = (TextView) findViewById(R.id.selling_price_text);
        bonusCoinInfoText = (TextView) findViewById(R.id.bonus_coin_info_text);
        mainView = findViewById(R.id.main);

        // Debounces taps on the bottom bar; when checkInterval() returns true, the tap is ignored.
        clickGuard = new CheckIntervalBoolean();
        bottomArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DebugLog.log();
                if (clickGuard.checkInterval()) return;

                // An empty selection never starts the coin check; a toast asks the user to select
                // at least one book instead.
                if (selectedBooks == null || selectedBooks.size() <= 0) {
                    Toast.makeText(BulkPurchaseActivity.this, getString(R.string.error_select_more_than_one_book), Toast.LENGTH_SHORT).show();
                    return;
                }

                DebugLog.log();
                // Only one coin check runs at a time; repeated taps while checkCoinTask is set do
                // nothing.
                if (checkCoinTask == null) {
                    checkCoinTask = new BulkPurchaseCheckCoinTask(BulkPurchaseActivity.this) {
                        @Override
                        protected void onPreExecute() {
                            DebugLog.log();
                            super.onPreExecute();
                            showProgress();
                        }

                        @Override
                        protected void onCancelled(AsyncResult<BulkPurchaseCheckCoinTask.CheckCoinResult> o) {
                            DebugLog.log();
                            // Cleared on cancellation too, otherwise the bottom bar would stay
                            // disabled for good.
                            checkCoinTask = null;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        protected void onPostExecute(AsyncResult<BulkPurchaseCheckCoinTask.CheckCoinResult> object) {
                            AsyncResult result = (AsyncResult) object;
                            DebugLog.log();
                            super.onPostExecute(result);

                            // Cleared before any early return below, so that every outcome allows
                            // a new check.
                            checkCoinTask = null;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            if (result.hasError()) {
                                Exception exception = result.error;
                                if (exception instanceof InvalidResponseException) {
                                    InvalidResponseException err = (InvalidResponseException) exception;
                                    // An errorCode of -1 is treated as "no code": such exceptions
                                    // fall through to the generic Utils.showError, and any other
                                    // code is shown in the toast.
                                    if (err.errorCode != -1) {
                                        Toast.makeText(BulkPurchaseActivity.this, getString(R.string.error_purchase_failed_with_error_code, String.valueOf(err.errorCode)), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                                Utils.showError(BulkPurchaseActivity.this, exception);
                                return;
                            }

                            CheckCoinResult checkCoinResultResult = (CheckCoinResult) result.data;
                            if (checkCoinResultResult == null) {
                                Utils.showDefaultError(BulkPurchaseActivity.this);
                                return;
                            }

                            // Region checks come before the coin comparison: an unserved region
                            // shows a dialog that finishes the activity, and a region change opens
                            // the main activity without finishing this one.
                            RegionInfo regionInfo = checkCoinResultResult.regionInfo;
                            if (regionInfo != null) {
                                if (!regionInfo.isServicingRegion()) {
                                    showFinishDialog(R.string.error_no_service_region, R.string.ok);
                                    return;
                                }

                                if (regionInfo.isChangeRegion()) {
                                    Intent intent = LineMangaMainActivity.createRegionChangeIntent(BulkPurchaseActivity.this);
                                    startActivity(intent);
                                    return;
                                }
                            }

                            CoinData coinData = checkCoinResultResult.coinData;
                            // A missing balance cannot be compared with totalPrice, so it is
                            // reported as a generic error.
                            if (coinData == null || coinData.total_coin == null) {
                                Utils.showDefaultError(BulkPurchaseActivity.this);
                                return;
                            }

                            // Example: a selection of 3 books at 120 coins each gives totalPrice
                            // 360; with a balance of 300 the shortfall is 60, and with a balance
                            // of 400 the confirmation dialog is shown instead.
                            if (totalPrice > coinData.getTotalCoin()) {
                                DebugLog.log();
                                // With the vpnActive flag set and a shortfall of 100 or less (60
                                // in the example above), the helper's not-enough-coin dialog is
                                // used; otherwise the charge dialog below is built.
                                if (LineManga.getInstance().vpnActive && totalPrice - coinData.getTotalCoin() <= 100) {
                                    new AlertDialogHelper(BulkPurchaseActivity.this).showNotEnoughCoinDialog(coinData, BulkPurchaseActivity.this);
                                    return;
                                } else {
                                    // The dialog shows the current balance in grey, and its OK
                                    // button opens CoinPurchaseActivity without closing this
                                    // screen.
                                    CustomSpannableManager customSpannableManager = new CustomSpannableManager();
                                    customSpannableManager.appendText(getString(R.string.no_enough_cash_1));
                                    customSpannableManager.appendColoredText(getString(R.string.no_enough_cash_2, Utils.formatNumber(coinData.getTotalCoin())), getResources().getColor(R.color.greyish));
                                    CommonDialog.DialogBuilder db = new CommonDialog.DialogBuilder(BulkPurchaseActivity.this);
                                    db.setMessageSpanned(customSpannableManager.text)
                                            .setCancelText(getString(R.string.lm_cancel))
                                            .setOkText(getString(R.string.charge))
                                            .setOkListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent(BulkPurchaseActivity.this, CoinPurchaseActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                    // The "tag_dialog" tag is shared with the confirmation and
                                    // interruption dialogs, so dismissInterruptionDialog removes
                                    // whichever one is showing.
                                    db.dialog.show(getSupportFragmentManager(), "tag_dialog");
                                    return;
                                }
                            } else {
                                DebugLog.log();

                                CustomSpannableManager customSpannableManager = new CustomSpannableManager();
                                // The confirmation text uses productName, the selected count and
                                // totalPrice, with the current balance added in grey.
                                customSpannableManager.appendText(getString(R.string.bulk_purchase_confirm_1, productName, selectedBooks.size(), Utils.formatNumber(totalPrice)));
                                customSpannableManager.appendColoredText(getString(R.string.bulk_purchase_confirm_2, Utils.formatNumber(coinData.getTotalCoin())), getResources().getColor(R.color.greyish));
                                CommonDialog.DialogBuilder db = new CommonDialog.DialogBuilder(BulkPurchaseActivity.this);
                                db.setMessageSpanned(customSpannableManager.text)
                                        .setCancelText(getString(R.string.lm_cancel))
                                        .setOkText(getString(R.string.purchase_ok))
                                        .setOkListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                DebugLog.log();
                                                // Guards against a second purchase if OK is pressed
                                                // again while a purchase task is still set.
                                                if (purchaseTask == null) {
                                                    purchaseTask = new BulkPurchaseTask(BulkPurchaseActivity.this, selectedBooks) {
                                                        @Override
                                                        protected void onPreExecute() {
                                                            DebugLog.log();
                                                            super.onPreExecute();
                                                            String message = getString(R.string.bulk_purchase_waiting);
                                                            // The first call finds no progress dialog, so
                                                            // updateProgressMessage dismisses the "tag_dialog"
                                                            // fragment (this confirmation) and creates the
                                                            // progress dialog.
                                                            updateProgressMessage(message);
                                                        }

                                                        @Override
                                                        protected void onProgressUpdate(Integer... values) {
                                                            Integer[] progress = (Integer[]) values;
                                                            DebugLog.log();
                                                            super.onProgressUpdate(progress);

                                                            // progress[0] is the number of books finished so
                                                            // far; for example, 3 of 10 selected books gives the
                                                            // bulk_purchase_progress text with 3 and 10, while 0
                                                            // keeps the waiting text.
                                                            int finishedCount = progress[0];
                                                            String message;
                                                            if (finishedCount == 0) {
                                                                message = getString(R.string.bulk_purchase_waiting);
                                                            } else {
                                                                message = getString(R.string.bulk_purchase_progress, productName, finishedCount, selectedBooks.size());
                                                            }
                                                            updateProgressMessage(message);
                                                        }

                                                        @Override
                                                        protected void onPostExecute(AsyncResult<ResultList<Book>> o) {
                                                            AsyncResult result = (AsyncResult) o;
                                                            DebugLog.log();
                                                            super.onPostExecute(result);

                                                            // Cleared first so a new purchase may start after
                                                            // this result, whatever the outcome.
                                                            purchaseTask = null;
                                                            dismissBulkProgressDialog();

                                                            // The result list can be non-null even when an error
                                                            // occurred; books bought before the failure are
                                                            // still queued for download.
                                                            ResultList completedBooks = (ResultList) result.data;
                                                            int countCompleted = 0;
                                                            if (completedBooks != null) {
                                                                countCompleted = completedBooks.size();
                                                                DebugLog.log("\u8cfc\u5165\u6210\u529f\u6570 = %d/%d", countCompleted, selectedBooks.size());
                                                                enqueueCompletedDownloads(completedBooks);
                                                            }

                                                            purchasedCount = countCompleted;
                                                            // Any error, or fewer completions than selected
                                                            // books (for example 7 of 10), counts as an
                                                            // interruption.
                                                            if (result.hasError() || countCompleted != selectedBooks.size()) {
                                                                DebugLog.log("\u30a8\u30e9\u30fc\u3000Exception = %s", result.error);
                                                                String errorCode = null;
                                                                if (completedBooks != null) {
                                                                    errorCode = completedBooks.getString("error_code");
                                                                }

                                                                // Error codes "10011" and "10012" from the result
                                                                // list lead to the region dialog that finishes the
                                                                // activity, instead of the interruption dialog.
                                                                if (!TextUtils.isEmpty(errorCode) &&
                                                                        (errorCode.equals("10011")
                                                                                || errorCode.equals("10012")
                                                                        )) {
                                                                    showFinishDialog(R.string.error_no_service_region, R.string.ok);
                                                                    return;
                                                                }

                                                                // Showing a dialog fragment after
                                                                // onSaveInstanceState makes the fragment transaction
                                                                // throw, so the dialog is recorded here and shown
                                                                // from onStart.
                                                                if (stateSaved) {
                                                                    pendingInterruption = true;
                                                                    return;
                                                                }
                                                                showInterruptionDialog(countCompleted);
                                                                return;
                                                            }

                                                            // Full success opens the main activity on the
                                                            // bookshelf tab and closes this screen.
                                                            Intent intent = LineMangaMainActivity.createBaseIntent(BulkPurchaseActivity.this);
                                                            intent.putExtra("tab_type", LineMangaBaseTabActivity.TabType.BOOKSHELF);
                                                            if (completedBooks != null && completedBooks.size() > 0) {
                                                                // Only the first completed book is passed along, as
                                                                // the "book_data" extra.
                                                                intent.putExtra("book_data", (Serializable) completedBooks.get(0));
                                                            }
                                                            startActivity(intent);
                                                            finish();
                                                        }

                                                        @Override
                                                        protected void onCancelled(AsyncResult<ResultList<Book>> o) {
                                                            AsyncResult result = (AsyncResult) o;
                                                            DebugLog.log();
                                                            // On cancellation, partially bought books are still
                                                            // queued for download, but no dialog is shown.
                                                            List completedBooks = (List) result.data;
                                                            if (completedBooks != null) {
                                                                DebugLog.log("\u8cfc\u5165\u6210\u529f\u6570 = %d Exception = %s", completedBooks.size(), result.error);
                                                                enqueueCompletedDownloads(completedBooks);
                                                            }

                                                            purchaseTask = null;
                                                            dismissBulkProgressDialog();
                                                        }
                                                    };
                                                    purchaseTask.execute();
                                                }
                                            }
                                        }
                                        )
                                ;

                                db.dialog.show(getSupportFragmentManager(), "tag_dialog");
                                return;
                            }
                        }
                    };
                    checkCoinTask.execute();
                }
            }
        });

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        bookList = (ListView) findViewById(R.id.booklist);
        // Multiple-choice mode makes the ListView keep the checked positions that
        // calculateSelection reads.
        bookList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new BulkPurchaseListAdapter(this);
        bookList.setAdapter(adapter);

        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Book book = (Book) parent.getItemAtPosition(position);
                DebugLog.log("position = %d book title = %s", position, book.getDisplayName());

                // calculateSelection must run before refreshPriceViews, which only renders the
                // totals it computes.
                calculateSelection();
                refreshPriceViews();

                // The header checkbox counts as checked only when every row with finOfPurchase
                // false is checked; purchased rows are ignored, just as setAllSelected(true) skips
                // them.
                boolean allSelected = true;
                for (int i = 0; i < bookList.getCount(); i++) {
                    Book book1 = (Book) bookList.getItemAtPosition(i);
                    if (!book1.finOfPurchase) {
                        if (!bookList.isItemChecked(i)) {
                            allSelected = false;
                            break;
                        }
                    }
                }
                allSelectCheckBox.setChecked(allSelected);
                if (allSelected) {
                    allSelectCheckBox.setText(R.string.unselect_all_books);
                } else {
                    allSelectCheckBox.setText(R.string.select_all_books);
                }
            }
        });

        allSelectCheckBox = (CheckBox) findViewById(R.id.all_select_checkbox);
        allSelectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CheckBox has already toggled itself when onClick runs, so isChecked() gives
                // the new state to apply to the list.
                boolean isChecked = allSelectCheckBox.isChecked();
                setAllSelected(isChecked);
            }
        });
        findViewById(R.id.bulk_purchase_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Created on the UI thread in onCreate, so runnables posted by showFinishDialog run on the
        // main thread; it must exist before any callback calls showFinishDialog.
        this.handler = new Handler();
        unpurchasedCount = 0;
        // With the adapter still empty, this hides the bottom bar and the header checkbox until
        // the list arrives.
        setAllSelected(false);

        // Dismiss dialogs left over from an earlier instance while no task is running
        if (checkCoinTask == null) {
            dismissInterruptionDialog();
        }
        if (purchaseTask == null) {
            dismissBulkProgressDialog();
        }

        // Must come after the views and listeners are set up, because the success callback fills
        // the adapter and calls setAllSelected.
        loadBulkPurchaseList();
    }

    @Override
    public void onResume() {
        DebugLog.log();
        super.onResume();
        // Each time the screen resumes, it is tracked as "bulk_buy" with an empty parameter map.
        LineAnalyticsUtil.trackScreenWithParams("bulk_buy", new HashMap());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fragment transactions are allowed again from here, so an interruption dialog deferred by
        // the purchase callback is shown now with the saved purchasedCount.
        stateSaved = false;
        if (pendingInterruption) {
            pendingInterruption = false;
            showInterruptionDialog(purchasedCount);
        }
    }

    @Override
    public void onPause() {
        DebugLog.log();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tells the purchase callback to defer its interruption dialog instead of showing it now.
        stateSaved = true;
    }

    @Override
    public void onStop() {
        DebugLog.log();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        DebugLog.log();
        // Cancels with false, so a running task is asked to stop but not interrupted; its own
        // onCancelled then clears the field.
        if (checkCoinTask != null) {
            checkCoinTask.cancel(false);
        }
        if (purchaseTask != null) {
            purchaseTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Checking selects only rows with finOfPurchase false, while unchecking clears every row; the
     * header checkbox label switches between "unselect all" and "select all".
     */
    private void setAllSelected(boolean checked) {
        for (int i = 0; i < bookList.getCount(); i++) {
            Book book = (Book) bookList.getItemAtPosition(i);

            if (checked) {
                if (!book.finOfPurchase) {
                    bookList.setItemChecked(i, true);
                }
            } else {
                bookList.setItemChecked(i, false);
            }
        }

        allSelectCheckBox.setChecked(checked);
        if (checked) {
            allSelectCheckBox.setText(R.string.unselect_all_books);
        } else {
            allSelectCheckBox.setText(R.string.select_all_books);
        }

        // Totals and the bottom bar are recomputed on each call, so callers need not refresh the
        // views themselves.
        calculateSelection();
        refreshPriceViews();
    }

    private void loadBulkPurchaseList() {
        // Ignores the call while a request is pending; isLoading is cleared in both success and
        // failure.
        if (isLoading) return;
        isLoading = true;
        showProgress();

        bookApi.getBulkPurchaseList(productId).enqueue(new DefaultErrorApiCallback() {
            @Override
            public void success(ApiResponse response) {
                ProductWithSeriesListResponse listResponse = (ProductWithSeriesListResponse) response;
                super.success(listResponse);

                // Overlay and loading flag are reset before the isFinishing check, so a late
                // response never leaves them stuck.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                isLoading = false;

                if (isFinishing()) return;

                List<Book> books = listResponse.getResult().getBooks();

                // A missing book list is treated as a broken response: a generic error is shown
                // and the activity closes.
                if (books == null) {
                    Utils.showDefaultError(BulkPurchaseActivity.this);
                    finish();
                    return;
                }

                // Books outside the distribution region cannot be sold, so the region dialog
                // closes the screen.
                if (!listResponse.getResult().isDistributionRegion()) {
                    showFinishDialog(R.string.error_no_service_region, R.string.ok);
                    return;
                }

                Product product = listResponse.getResult().getProduct();
                if (product != null) {
                    // Periodic products are rejected for bulk purchase with a generic error;
                    // productName stays null when no product is returned.
                    if (product.is_periodic) {
                        Utils.showDefaultError(BulkPurchaseActivity.this);
                        finish();
                        return;
                    }
                    productName = product.getSeriesOrProductName();
                }

                adapter.clear();
                unpurchasedCount = 0;

                // Only books that pass isEnableBuy are listed; purchased ones are shown but not
                // counted in unpurchasedCount. Example: 10 books, 8 buyable, 3 already purchased
                // gives 8 rows and an unpurchasedCount of 5.
                for (Book book : books) {
                    if (book == null) continue;
                    if (book.isEnableBuy()) {
                        adapter.add(book);
                        if (!book.finOfPurchase) {
                            unpurchasedCount++;
                        }
                    }
                }

                // A non-empty response where no book passes isEnableBuy shows the
                // purchase-restricted dialog and closes the screen.
                if (adapter.getCount() == 0 && books.size() > 0) {
                    AppConfig.isFeatureEnabled();
                    showFinishDialog(R.string.purchase_restricted_dialog_for_gl, R.string.ok);
                    return;
                }

                adapter.notifyDataSetChanged();

                // If everything listed is already purchased, a dialog closes the screen; otherwise
                // all unpurchased rows start selected.
                if (unpurchasedCount == 0) {
                    DebugLog.log();
                    showFinishDialog(R.string.bulk_puechse_popup_no_purchasable_book, R.string.lm_close);
                } else {
                    setAllSelected(true);
                }
            }

            @Override
            public void failure(ApiResponse response) {
                // Any API failure closes the screen after the default error handling.
                super.failure(response);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                isLoading = false;
                finish();
            }
        });
    }

    /**
     * Rebuilds selectedBooks and every total from the ListView's checked positions; it must run
     * after every change in checked state.
     */
    private void calculateSelection() {
        DebugLog.log();
        SparseBooleanArray checkStates = bookList.getCheckedItemPositions();
        DebugLog.log("checkStates size = %d", checkStates.size());

        totalPrice = totalRegularPrice = totalBonusCoin = 0;
        localPrice = null;
        currencyCode = null;
        selectedBooks.clear();

        int size = checkStates.size();
        for (int i = 0; i < size; i++) {
            // The sparse array may also hold positions that were checked and later unchecked with
            // a false value, so only true entries count.
            if (checkStates.valueAt(i)) {
                int key = checkStates.keyAt(i);
                Book book = (Book) bookList.getItemAtPosition(key);
                DebugLog.log("select book title = %s price = %d, bonus = %d", book.getDisplayName(), book.sellingPrice, book.bonusCoin);
                // Example: two selected books with selling prices 100 and 120 and regular prices
                // 150 and 120 give totalPrice 220 and totalRegularPrice 270.
                totalPrice += book.sellingPrice;
                totalRegularPrice += book.regularPrice;
                totalBonusCoin += book.bonusCoin;
                AppConfig.isFeatureEnabled();
                // Books without a local price or currency code add nothing to localPrice; starting
                // from null tells "no local price" apart from a sum of zero.
                if(book.local_price != null && !TextUtils.isEmpty(book.currency_code)) {
                    if (localPrice == null) {
                        localPrice = book.local_price;
                    } else {
                        localPrice += book.local_price;
                    }
                    currencyCode = book.currency_code;
                }
                selectedBooks.add(book);
            }
        }

        DebugLog.log("total purchased books = %d/%d\u5dfb total price = %d total bonus = %d", selectedBooks.size(), unpurchasedCount, totalPrice, totalBonusCoin);
    }

    /**
     * An empty list hides the bottom bar and the header checkbox; otherwise both are shown again
     * at the end.
     */
    private void refreshPriceViews() {
        DebugLog.log();
        if (bookList.getAdapter().getCount() == 0) {
            bottomArea.setVisibility(View.GONE);
            allSelectCheckBox.setVisibility(View.GONE);
            return;
        }

        buyInfoText.setText(getString(R.string.bulk_purchase_button_count, selectedBooks.size(), unpurchasedCount));
        // Equal totals show one plain price; otherwise the regular total is struck through and the
        // selling total is shown next to it (270 struck through and 220 in the example above).
        if (totalPrice == totalRegularPrice) {
            priceText.setIsShowStrikeThrough(false);
            priceText.setTextColor(getResources().getColor(R.color.real_black));
            priceText.setText(Utils.formatNumber(totalPrice));
            sellingPriceText.setVisibility(View.GONE);
        } else {
            priceText.setIsShowStrikeThrough(true);
            priceText.setTextColor(getResources().getColor(R.color.original_price_color));
            priceText.setText(Utils.formatNumber(totalRegularPrice));
            sellingPriceText.setVisibility(View.VISIBLE);
            sellingPriceText.setText(Utils.formatNumber(totalPrice));
        }

        String localPriceStr = null;
        AppConfig.isFeatureEnabled();
        // The approximate local-price text appears only when calculateSelection found at least one
        // selected book with a local price and currency code.
        if (localPrice != null && !TextUtils.isEmpty(currencyCode)) {
            localPriceStr = getString(R.string.price_approximately, Utils.getCurrencyFormat(currencyCode).format(localPrice.doubleValue()));
        }

        String bonusStr = null;
        if (totalBonusCoin > 0) {
            bonusStr = getString(R.string.bonus_coin_amount, Utils.formatNumber(totalBonusCoin));
        }

        // The info line shows the local price, the bonus, or both joined by ", ", and is hidden
        // when neither exists.
        if (TextUtils.isEmpty(localPriceStr) && TextUtils.isEmpty(bonusStr)) {
            bonusCoinInfoText.setVisibility(View.GONE);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            if (TextUtils.isEmpty(localPriceStr)) {
                stringBuilder.append(bonusStr);
            } else if (TextUtils.isEmpty(bonusStr)) {
                stringBuilder.append(localPriceStr);
            } else {
                stringBuilder.append(localPriceStr);
                stringBuilder.append(", ");
                stringBuilder.append(bonusStr);
            }

            bonusCoinInfoText.setText(stringBuilder.toString());
            bonusCoinInfoText.setVisibility(View.VISIBLE);
        }
        bottomArea.setVisibility(View.VISIBLE);
        allSelectCheckBox.setVisibility(View.VISIBLE);
    }

    /**
     * Queues bought books for download only when old bookshelf mode is on; if the download service
     * is not running, it is bound first and the books are queued once it connects.
     */
    private void enqueueCompletedDownloads(final List<Book> bought) {
        DebugLog.log();
        if (bought == null || !PrefUtils.getInstance(LineManga.getInstance()).isOldBookShelfMode()) return;

        if (ServiceUtil.isServiceRunning(this)) {
            enqueueDownloads(bought);
        } else {
            bindDownloadService(new DownloadServiceConnectedListener() {
                @Override
                public void onServiceConnected(DownloadService downloadService) {
                    enqueueDownloads(bought);
                }
            });
        }
    }

    /**
     * Only books that already have shelf data in BookShelfManager are sent to the service; if no
     * DownloadService instance exists, nothing is queued.
     */
    private void enqueueDownloads(List<Book> books) {
        DownloadService downloadService = DownloadService.getInstance();
        if (downloadService == null) return;
        List<Book> autoDownloadBooks = new ArrayList<Book>();

        for (Book book : books) {
            DebugLog.log("book:%s", book.getDisplayName());
            if (BookShelfManager.getInstance().getShelfDataById(this, book.id) != null) {
                autoDownloadBooks.add(book);
            }
        }

        downloadService.addBooks(autoDownloadBooks);
    }

    /**
     * Shows the shared overlay that the list load and the coin check hide again when they finish.
     */
    final void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports how many of the selected books were bought before the purchase stopped; the close
     * button clears all state and reloads the list so that bought books show as purchased.
     */
    private void showInterruptionDialog(int finishedCount) {
        DebugLog.log();
        String message = getString(R.string.bulk_purchase_interruption, productName, selectedBooks.size(), finishedCount);
        interruptionDialog = new CommonDialog.DialogBuilder(this)
		        .setMessageText(message)
		        .setTitle(getString(R.string.bulk_purchase_canceled))
                .hideOkButton()
                .setCancelText(getString(R.string.lm_close))
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows are unchecked before the adapter is cleared, because the ListView
                        // keeps checked positions across data changes and stale checks would
                        // otherwise apply to the reloaded rows.
                        setAllSelected(false);
                        adapter.clear();
                        unpurchasedCount = 0;
                        adapter.notifyDataSetChanged();
                        // With the adapter now empty, this hides the bottom bar until
                        // loadBulkPurchaseList refills the list.
                        refreshPriceViews();
                        loadBulkPurchaseList();
                        if (interruptionDialog != null) {
                            interruptionDialog.dismiss();
                        }
                    }
                })
                .showWithTag(getSupportFragmentManager(), "tag_dialog");
    }

	/**
	 * Posted through the handler so the dialog is shown after the current callback returns; both
	 * the close button and a cancel finish the activity.
	 */
	private void showFinishDialog(final int resId, final int closeResId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CommonDialog.DialogBuilder db = new CommonDialog.DialogBuilder(BulkPurchaseActivity.this);
				finishDialog = db
						.setMessageText(getString(resId))
						.hideOkButton()
						.setCancelText(getString(closeResId))
						.setCancelListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (finishDialog != null) {
									finishDialog.dismiss();
								}
								finish();
							}
						})
						.setCancelCallback(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (finishDialog != null) {
									finishDialog.dismiss();
								}
								finish();
							}
						})
						.showWithTag(getSupportFragmentManager(), "finish_activity_dialog");
			}
		});
	}

    /**
     * Removes whichever fragment holds the shared "tag_dialog" tag (confirmation, charge or
     * interruption); dismissAllowingStateLoss avoids an exception when the state is already saved.
     */
    final void dismissInterruptionDialog() {
        DebugLog.log();
        DialogFragment df = (DialogFragment)getSupportFragmentManager().findFragmentByTag("tag_dialog");
        if (df != null) {
            df.dismissAllowingStateLoss();
        }
    }

    /**
     * Does nothing when no progress dialog is present, so the purchase callbacks may call it
     * unconditionally.
     */
    final void dismissBulkProgressDialog() {
        DebugLog.log();
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(PROGRESS_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Only AlertDialogFragment dialogs tagged "finish_activity_dialog" close the activity; other
     * tags are ignored.
     */
    @Override
    public final void onDialogButtonClick(AlertDialogFragment dialog, int which) {
        String tag = dialog.getTag();
        if ("finish_activity_dialog".equals(tag)) {
            finish();
        }
    }

    @Override
    public final void onDialogCancelled(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if ("finish_activity_dialog".equals(tag)) {
            finish();
        }
    }

    /**
     * Reuses the progress dialog found by tag and only changes its message, so repeated progress
     * updates never stack several dialogs.
     */
    private void updateProgressMessage(String message) {
        DebugLog.log();
        CommonDialog dialog = (CommonDialog) getSupportFragmentManager()
                .findFragmentByTag(PROGRESS_DIALOG_TAG);

        DebugLog.log("dialog = %s", dialog);

        if (dialog != null) {
            if (dialog.mText != null && !TextUtils.isEmpty(null)) {
                dialog.mTitle.setText(null);
                dialog.mTitle.setVisibility(View.VISIBLE);
                if (dialog.isListMode) {
                    dialog.mTitle.setPadding(dialog.getResources().getDimensionPixelSize(R.dimen.common_dialog_text_margin_side), 0, dialog.getResources().getDimensionPixelSize(R.dimen.common_dialog_text_margin_side), 0);
                } else {
                    dialog.mTitle.setPadding(dialog.getResources().getDimensionPixelSize(R.dimen.common_dialog_text_margin_side), dialog.getResources().getDimensionPixelSize(R.dimen.common_dialog_message_margin_top), dialog.getResources().getDimensionPixelSize(R.dimen.common_dialog_text_margin_side), 0);
                }
            }
            dialog.setMessageText(message);
        } else {
            // On first use, the confirmation dialog under "tag_dialog" is removed, and a progress
            // dialog without buttons is created so the user cannot dismiss it mid-purchase.
            dismissInterruptionDialog();
            CommonDialog.DialogBuilder db = new CommonDialog.DialogBuilder(this);
            db.setMessageText(message)
                    .setTitle(null)
                    .hideButtons()
                    .showWithTag(getSupportFragmentManager(), PROGRESS_DIALOG_TAG);
        }
    }

}
