/*
 * Buys a list of books one after another on a background thread and returns the books actually
 * bought in a ResultList. The list is sorted by volume. For each book the current details are
 * fetched, the purchase is committed, a download link is requested and the book is added to the
 * shelf. The loop stops at the first book that cannot be bought, so later volumes are never
 * attempted. A server error code or an exception is recorded alongside the partial list.
 */
package jp.quatenex.linemanga.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.CommitResult;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.BookVolumeComparator;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.PrefUtils;

/**
 * 一括購入用
 */
public class BulkPurchaseTask extends AsyncTask<Void, Integer, AsyncResult<ResultList<Book>>> {

    private List<Book> books;
    private Context context;

    public BulkPurchaseTask(Context context, List<Book> books) {
        this.context = context;
        this.books = books;
    }

    @Override
    protected AsyncResult<ResultList<Book>> doInBackground(Void... voids) {
        AsyncResult<ResultList<Book>> result = new AsyncResult<>();
        DebugLog.trace();
        API api = new API(context);
        ResultList<Book> purchased = new ResultList<>();

        // Sorts the caller's list in place, so purchases follow BookVolumeComparator's order.
        Collections.sort(books, new BookVolumeComparator());

        for (Book entity : books) {
            DebugLog.log("book title = %s id = %s", entity.getDisplayName(), entity.id);
            if (isCancelled()) {
                break;
            }
            // Reports the number bought so far before each attempt, e.g. 0 before the first book
            // and 2 before the third.
            publishProgress(purchased.size());

            try {
                API.BookProductData bookProductData = api.getBookDetailV2(entity.id, false, false);
                Book book = bookProductData.getBook();
                if (bookProductData.getProduct() != null) {
                    book.wayOfRead = bookProductData.getProduct().wayOfRead;
                    book.enableChangeWayOfRead = bookProductData.getProduct().enableChangeWayOfRead;
                }

                // A book already bought or past its fixed term ends the whole run, not just this
                // book.
                if (book.finOfPurchase || book.isPassedFixedTerm) {
                    break;
                }
                if (! book.hasDistributed()) {
                    break;
                }

                // Price and bonus are taken from the caller's entry rather than the freshly
                // fetched details, so commitToBuy uses the caller's amounts.
                book.sellingPrice = entity.sellingPrice;
                book.bonusCoin = entity.bonusCoin;

                CommitResult commitResult = api.commitToBuy(book);

                if (commitResult.isSuccess()) {
                    purchased.add(book);
                } else {
                    // The server's error code, if any, travels with the partial list under the key
                    // error_code.
                    if (!TextUtils.isEmpty(commitResult.errorCode)) {
                        purchased.putString("error_code", commitResult.errorCode);
                    }
                    break;
                }
                try {
                    if (book.sellingPrice > 0) {
                        if (AppConfig.isFeatureEnabled()) {

                        }
                    }
                } catch (Exception ex) {
                    if (AppConfig.debugEnabled) {
                        ex.printStackTrace();
                    }
                }

                // 購入に成功した場合はダウンロードリンクを取得
                try {
                    // Failures in getting the link are swallowed. The purchase already succeeded,
                    // so the book is still added to the shelf.
                    if (PrefUtils.getInstance(context).isOldBookShelfMode()) {
                        api.getDownloadLinkAndStoreLicenceKey(book.id);
                    } else {
                        api.getDownloadLink(book.id);
                    }

                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }

                BookShelfManager.getInstance().addBook(context, book);

            } catch (Exception e) {
                // Any exception from fetching, committing or shelving stops the loop. Books bought
                // before it stay in data.
                result.error = e;
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
                break;
            }

        }

        result.data = purchased;
        return result;
    }
}
