/*
 * Base class for share screens. attachTapToFocus turns a short tap on a scroll view into focusing
 * an edit text and showing the soft keyboard. Dragging further still just scrolls.
 * showShareSuccessDialog shows the share result and closes the screen when the dialog is
 * dismissed, optionally after a store review dialog. If the dialog cannot be shown, it falls back
 * to a toast and finishes.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.GoogleStoreUtils;
import jp.quatenex.linemanga.android.utils.PrefUtils;

public abstract class ShareBaseActivity extends BaseFragmentActivity {

    private boolean shouldShowReviewDialog = false;
    private boolean reviewPending = false;
    private float touchDownX;
    private float touchDownY;

    protected final void attachTapToFocus(ScrollView scrollView, final EditText editText) {
        // Either view being null leaves the scroll view without a listener.
        if (scrollView == null || editText == null) {
            return;
        }
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The movement is the larger of the x and y distances. For example, a
                        // press at (10,10) released at (40,70) moves 60, which counts as a scroll,
                        // so the edit text is not focused.
                        float moved = Math.max(Math.abs(touchDownX - event.getX()),
                                Math.abs(touchDownY - event.getY()));
                        if (moved < 50) {
                            // 小さく振れただけなら操作とみなしてフォーカスを当てる
                            editText.requestFocus();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, 0);
                        }
                        break;
                }
                // Returning false leaves the event to the scroll view, so scrolling keeps working
                // on every gesture.
                return false;
            }
        });
    }

    protected final void showShareSuccessDialog(String message, Item item, boolean isPeriodicPublished) {
        // The item is cast to Book only when its type is BOOK.
        if (ItemType.BOOK == item.getItemType()) {
            if (!((Book) item.getItem()).is_periodic()
                    && !PrefUtils.getInstance(this).getBooleanPref("googleStoreReviewShown")) {
                AppConfig.isFeatureEnabled();
            }
            // For book items the review flag is set to false before the dialog is built.
            shouldShowReviewDialog = false;
        }
        try {
            CommonDialog.DialogBuilder dialogBuilder =
                    new CommonDialog.DialogBuilder(this)
                            .setCancelText(getString(jp.linebd.lbdmanga.R.string.lm_close))
                            .setMessageText(message)
                            .setDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // With the flag set, the review dialog comes first and the
                                    // screen finishes only when the user confirms it; otherwise
                                    // the screen finishes as soon as the dialog is dismissed.
                                    if (shouldShowReviewDialog) {
                                        GoogleStoreUtils.showReviewDialog(ShareBaseActivity.this, GoogleStoreUtils.DialogType.SHARE, new GoogleStoreUtils.ReviewDialogListener() {
                                            @Override
                                            public void onConfirmed() {
                                                finish();
                                            }
                                        });
                                    } else {
                                        finish();
                                    }
                                }
                            });
            if (isPeriodicPublished) {
                AppConfig.isFeatureEnabled();
            }
            dialogBuilder.dialog.show(getSupportFragmentManager(), "share_success_message_dialog");
        } catch (Exception e) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            finish();

            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
    }
}
