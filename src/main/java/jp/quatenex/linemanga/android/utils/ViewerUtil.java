/*
 * Opens a shelf book after checking its stored record. checkPurchaseStatus starts a background
 * task that loads the record and fills in fields left null by asking the API. Back on the UI
 * thread it does one of two things. If the fixed term has passed, it deletes the book, broadcasts
 * the deletion and shows a notice. Otherwise it starts the comic or novel viewer. A progress
 * dialog is shown before the load and found again by tag to dismiss it, and any listener passed in
 * is told when a book is opened or deleted.
 */
package jp.quatenex.linemanga.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.BaseFragmentActivity;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.dialog.SimpleProgressDialogFragment;
import jp.quatenex.linemanga.android.exception.InvalidResponseException;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.model.BookStore;
import jp.quatenex.linemanga.android.realm.BookShelfManager;
import jp.quatenex.linemanga.android.realm.object.BookShelfData;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.viewer.LineMangaBookViewerActivity;
import jp.quatenex.linemanga.android.viewer.LineMangaNovelViewerActivity;

public class ViewerUtil {

    /**
     * Removes one book from the shelf on a worker thread. Only when the removal result is true
     * does it send a local broadcast carrying a Book that has only its id set.
     */
    public static class TermExpiredBookDeleteTask extends AsyncTask {

        private String bookId;
        private Context context;
        /**
         * Kept apart from onPostExecute so that subclasses, such as the anonymous one in
         * BookPurchaseStatusCheckTask, can add work after the broadcast. It calls
         * super.onPostExecute itself.
         */
        protected void sendDeleteBroadcast(Boolean o) {
            super.onPostExecute(o);
            if (o) {
                Intent intent = new Intent();
                intent.setAction("jp.quatenex.linemanga.DELETE_TERM_EXPIRED_BOOKSHELF_BOOK");
                Book book = new Book();
                book.setId(bookId);
                intent.putExtra("BOOK", book);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The returned value reaches onPostExecute and is cast to Boolean, so removeBook's
            // result must be a Boolean.
            return BookShelfManager.getInstance().removeBook(context, bookId);
        }

        @Override
        protected void onPostExecute(Object o) {
            sendDeleteBroadcast((Boolean) o);
        }

        public TermExpiredBookDeleteTask(Context c,String book){
            bookId = book;
            context = c;
        }

    }

    /**
     * An alert showing one message with a single OK button that dismisses it.
     */
    public static class FixedTermBookMsgDialog extends DialogFragment {

        private DeleteBookDialogDismissListener listener;

        public static FixedTermBookMsgDialog newInstance(String msg) {
            FixedTermBookMsgDialog  dialog = new  FixedTermBookMsgDialog();
            Bundle args = new Bundle();
            args.putString("message", msg);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The listener is looked up in this order: target fragment, then activity, then parent
            // fragment. If none of them implements the interface, a no-op object is used, so
            // listener is never null once attached. The interface declares no methods, so the
            // listener is only held here and dropped on dismiss.
            if (getTargetFragment() != null && getTargetFragment() instanceof DeleteBookDialogDismissListener) {
                listener = (DeleteBookDialogDismissListener) getTargetFragment();
            } else if (getActivity() instanceof DeleteBookDialogDismissListener) {
                listener = (DeleteBookDialogDismissListener) getActivity();
            } else if (getParentFragment() != null && getParentFragment() instanceof DeleteBookDialogDismissListener) {
                listener = (DeleteBookDialogDismissListener) getParentFragment();
            } else {
                listener = new DeleteBookDialogDismissListener() {
                    // dummy implementation
                };
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message comes from the arguments set by newInstance, which the framework
            // restores if the dialog is recreated.
            builder.setMessage(getArguments().getString("message"));
            builder.setNegativeButton(getActivity().getString(R.string.lm_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // dismissAllowingStateLoss avoids the exception a plain dismiss throws once
                    // the activity state has been saved.
                    dismissAllowingStateLoss();
                }
            });
            return  builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            DebugLog.log();
            super.onDismiss(dialog);
            if (listener != null){
                listener = null;
            }
        }

    }

    /**
     * Loads the shelf record off the UI thread, then decides whether to delete the book or open
     * it. The activity and fragment manager are used again in onPostExecute.
     */
    static class BookPurchaseStatusCheckTask extends AsyncTask {
        private String bookId;
        private Activity activity;
        DeleteBookListener listener;
        private FragmentManager fragmentManager;

        public BookPurchaseStatusCheckTask(Activity activity, String bookId, FragmentManager fragmentManager, DeleteBookListener listener){
            this.activity = activity;
            this.bookId = bookId;
            this.fragmentManager = fragmentManager;
            this.listener = listener;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBookData();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DebugLog.log();
            // The progress dialog appears only when a fragment manager is given. A failed show is
            // swallowed and printed only in debug builds.
            if(fragmentManager != null){
                final SimpleProgressDialogFragment  dialog = SimpleProgressDialogFragment.newInstance();
                try {
                    dialog.show(fragmentManager, SimpleProgressDialogFragment.class.getSimpleName());
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object o) {
            AsyncResult<BookShelfData> result = (AsyncResult<BookShelfData>) o;

            DebugLog.log();
            if (fragmentManager != null) {
                try {
                    // No reference to the dialog is kept, so it is found by the same tag used in
                    // onPreExecute.
                    final SimpleProgressDialogFragment  dialog = (SimpleProgressDialogFragment)fragmentManager.findFragmentByTag(SimpleProgressDialogFragment.class.getSimpleName());
                    DebugLog.log("dialog = " + dialog);
                    if(dialog != null){
                        dialog.dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }

            // On a load error the listener goes to the error helper, and no viewer or delete step
            // runs.
            if (result.hasError()) {
                Utils.showErrorWithListener( activity, result.error, listener);
                return;
            }

            final BookShelfData data = result.data;
            if (data == null) {
                Utils.showDefaultError( activity);
                return;
            }


            // Suppose the fixed term parses to a time earlier than now. The delete task then runs
            // alongside the notice, and the return skips onBookOpened. An empty term is never
            // treated as expired.
            if (!TextUtils.isEmpty(data.getFixedTerm()) && isFixedTermExpired(data.getFixedTerm())) {
                // This subclass extends sendDeleteBroadcast to also call listener.onBookDeleted
                // after the broadcast, and only when the removal returned true.
                new TermExpiredBookDeleteTask(activity,data.getId()){
                    @Override
                    protected void onPostExecute(Object o) {
                        sendDeleteBroadcast((Boolean) o);
                    }

                    @Override
                    protected final void sendDeleteBroadcast(Boolean o) {
                        super.sendDeleteBroadcast(o);
                        DebugLog.log();
                        if (listener != null && o) {
                            listener.onBookDeleted();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // For example, product "A" with name "3" gives "A 3", while an empty name gives
                // just "A".
                String bookTitle = TextUtils.isEmpty(data.getName()) ? data.getProductName() : data.getProductName() + " " + data.getName();

                // With no fragment manager a dialog cannot be shown, so a Toast carries the same
                // notice.
                if (fragmentManager == null) {
                    Toast.makeText(activity, activity.getString(R.string.bookshelf_expiration_notice_per_book, bookTitle), Toast.LENGTH_SHORT).show();
                } else {
                    showFixedTermMessage(activity.getString(R.string.bookshelf_expiration_notice_per_book, bookTitle), fragmentManager);
                }
                return;


            }


            final Book book = BookShelfData.toBook(data);
            // There are three cases. Legacy with flag set opens the file whose path is stored in
            // notes. Non-legacy opens with a null Uri. Legacy without the flag starts no viewer.
            if (data.getLegacyFlag() && data.getFlag()) {
                Uri bookUri = Uri.fromFile(new File(data.getNotes()));
                DebugLog.log("data.isLightNovel:%s | book.is_light_novel:%s", data.getLightNovel(),book.is_light_novel);
                if (book.is_light_novel) {
                    LineMangaNovelViewerActivity.start( activity, bookUri, book);
                } else{
                    // Both comic-viewer launches use request code 10004, so the result comes back
                    // to this activity's onActivityResult.
                    activity.startActivityForResult(
                            LineMangaBookViewerActivity.createIntent( activity, bookUri, book),
                            10004);
                }
            } else if (!data.getLegacyFlag()) {
                if (book.is_light_novel) {
                    // Inside a BaseFragmentActivity a non-legacy novel is not opened. Instead the
                    // book is marked seen, a download starts and an OK dialog is shown. Any other
                    // activity starts the novel viewer directly.
                    if( activity instanceof BaseFragmentActivity ){
                        BaseFragmentActivity baseActivity = (BaseFragmentActivity) activity;
                        if (baseActivity != null && !TextUtils.isEmpty(book.id)) {
                            BookShelfManager.getInstance().markBookSeen(baseActivity, book.id);
                            new BookStore(baseActivity).startDownload(baseActivity, book);
                            new AlertDialogHelper(baseActivity).createOkDialog(baseActivity.getString(R.string.bookshelf_steam_not_support), null)
                                    .show(baseActivity.getSupportFragmentManager(), "CommonDialog");
                        }
                    }else {
                        LineMangaNovelViewerActivity.startWithOptions( activity,  null, book, false, true);
                    }
                } else {
                    // The intent is built with the application context but started from the
                    // activity, so the result still returns to it.
                    activity.startActivityForResult(LineMangaBookViewerActivity.createIntentWithOptions( activity.getApplicationContext(),  null, book, false, true),
                            10004);
                }
            }

            // This runs on every successful, non-expired path, including the legacy-without-flag
            // case where no viewer was started.
            if (listener != null) {
                listener.onBookOpened();
            }
        }
        /**
         * Runs on the worker thread. Each null field is fetched, written to the shelf store, and
         * then the record is read again, so data always reflects what was stored. Any exception,
         * including a null record from getShelfDataById, is caught and returned in result.error
         * rather than thrown.
         */
        private AsyncResult<BookShelfData> loadBookData() {
            AsyncResult<BookShelfData> result = new AsyncResult<BookShelfData>();

            try {
                final BookShelfManager manager = BookShelfManager.getInstance();
                BookShelfData data = manager.getShelfDataById( activity, bookId);
                if (data.getLightNovel() == null) {
                    API api = new API( activity);
                    Book bookData = api.getBook(data.getId());

                    // The response must carry the same id as the record. Otherwise it is rejected
                    // as invalid.
                    if (bookData == null || !data.getId().equals(bookData.id)) {
                        throw new InvalidResponseException();
                    }

                    manager.setBookMarked( activity, data.getId(), bookData.is_light_novel);
                    data = manager.getShelfDataById(activity, bookId);

                    // If the stored value is still null after writing it, loading fails with
                    // IllegalStateException.
                    if (data.getLightNovel() == null) {
                        throw new IllegalStateException();
                    }
                }

                // An unknown-host failure is swallowed, so offline the field stays null and
                // loading continues. Other API exceptions reach the outer catch and fail the whole
                // load.
                if (data.getEnableChangeWayOfRead() == null) {
                    API.BookProductData productData = null;
                    try {
                        productData = new API( activity).getBookDetailV2(data.getId(), false, false);
                    } catch (UnknownHostException e) {
                        // do nothing
                    }
                    if (productData != null && productData.getProduct() != null) {
                        manager.setBookLocked(activity, data.getId(), productData.getProduct().enableChangeWayOfRead);
                        data = manager.getShelfDataById( activity, bookId);
                    }
                }

                // Same pattern as above for the reading direction: fetch, write with
                // setBookIntValue, then read again. An unknown host leaves it null.
                if (data.getWayOfRead() == null) {
                    API.BookProductData productData = null;
                    try {
                        productData = new API( activity).getBookDetailV2(data.getId(), false, false);
                    } catch (UnknownHostException e) {
                        // do nothing
                    }
                    if (productData != null && productData.getProduct() != null) {
                        manager.setBookIntValue( activity, data.getId(), productData.getProduct().wayOfRead);
                        data = manager.getShelfDataById( activity, bookId);
                    }
                }

                result.data = data;
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
                result.error = e;
            }

            return result;
        }
    }

    /**
     * Does nothing for a null context. The application context needs FLAG_ACTIVITY_NEW_TASK to
     * start an activity, because it is not an activity itself.
     */
    public static void openBookViewer(Context context, Book book) {
        if (context == null) {
            return;
        }

        Intent intent = LineMangaBookViewerActivity.createIntentWithOptions(context.getApplicationContext(), null, book, true, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Starts the novel viewer only for light novels. For any other book, nothing happens.
     */
    public static void openLightNovelViewer(Activity activity, Uri bookUri, Book book) {
        if (activity == null) {
            return;
        }

        if (book.is_light_novel) {
            LineMangaNovelViewerActivity.startWithOptions(activity, bookUri, book, true, false);
        }
    }

    /**
     * Uses THREAD_POOL_EXECUTOR so the check runs in parallel instead of queuing behind other
     * AsyncTasks on the default serial executor.
     */
    public static void checkPurchaseStatus(Activity activity, String bookId, FragmentManager fragmentManager, DeleteBookListener listener){
        new BookPurchaseStatusCheckTask(activity, bookId, fragmentManager, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true only when the parsed term is strictly earlier than the current time. Empty or
     * unparseable input returns false, and so does a term equal to the current millisecond.
     */
    public static boolean isFixedTermExpired(String fixedTerm) {
        DebugLog.log("fixed_term = %s", fixedTerm);
        if (TextUtils.isEmpty(fixedTerm)) {
            return false;
        }
        Date date = DateFormatUtils.parse(fixedTerm);

        if (date == null) {
            return false;
        }
        try {
            Calendar calender = Calendar.getInstance();
            calender.setTime(date);

            boolean isPassedfixedTerm = calender.getTimeInMillis() < System.currentTimeMillis();

            DebugLog.log("isPassedfixedTerm = %b fixed_term = %s calender = %s ", isPassedfixedTerm, fixedTerm, calender.toString());

            return isPassedfixedTerm;
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return false;
    }
    /**
     * Errors from show, such as showing after state has been saved, are swallowed and printed only
     * in debug builds.
     */
    public static void showFixedTermMessage(String message, FragmentManager fm) {
        DebugLog.log();
        try {
            FixedTermBookMsgDialog fixedTermBookMsgDialog = FixedTermBookMsgDialog.newInstance(message);
            fixedTermBookMsgDialog.show(fm, "rental_book_msg_dialog");
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no methods. FixedTermBookMsgDialog only looks for it on its host and keeps a reference
     * to it.
     */
    public interface DeleteBookDialogDismissListener{

    }


    /**
     * Extends OpenBookListener, so an implementor receives both onBookOpened and onBookDeleted
     * from the status check.
     */
    public interface DeleteBookListener extends  OpenBookListener{

        void onBookDeleted();
    }

    /**
     * Adds onBookError to the open and delete callbacks it inherits.
     */
    public interface OpenBookErrorListener extends DeleteBookListener{
        void onBookError();
    }

    public interface OpenBookListener{
        void onBookOpened();
    }

}
