/*
 * A screen that lets the user write a comment and share one book or product item to a social
 * network through the app's server. onCreate reads the share type, item and prefilled message from
 * the launching intent, fills the preview and editor, and asks the server whether the account is
 * authorised, opening SnsConnectionActivity with request code 1 if it is not. Pressing send may
 * first show a confirmation dialog; startShare then posts on a background AsyncTask. If the server
 * reports the account is not authenticated, the connection screen opens with request code 2, and a
 * successful return restarts the share.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.quatenex.linemanga.android.api.AuthApi;
import jp.quatenex.linemanga.android.api.SnsAuthResponse;
import jp.quatenex.linemanga.android.data.Book;
import jp.quatenex.linemanga.android.data.IndiesBook;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.Product;
import jp.quatenex.linemanga.android.data.ShareResult;
import jp.quatenex.linemanga.android.data.SnsType;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.task.AsyncResult;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class SnsShareActivity extends ShareBaseActivity {
    private SnsType shareType;
    private Item item = null;
    private TextView commentLengthView;
    private TextView sendButton;
    private EditText editText;
    private AuthApi authApi;
    /**
     * Holds the latest posting task so startShare can ignore a second send while the previous one
     * is still RUNNING.
     */
    private AsyncTask<Void, Void, AsyncResult<ShareResult>> shareTask = null;
    private String shareMessage;
    /**
     * Set true just before the authorisation request in onCreate and cleared in both its success
     * and failure callbacks, so the check is not started again while one is in flight.
     */
    boolean authRequested;


    /**
     * The AuthApi client built here is used only for the authorisation check in onCreate.
     */
    public SnsShareActivity() {
        authApi = LineManga.createApi(AuthApi.class);
    }

    /**
     * The share type is fixed to TWITTER whatever the caller passes; the three extra keys must
     * match the ones onCreate reads back.
     */
    public static Intent createIntent(Context context, Item item, String shareMessage) {
        SnsType type = SnsType.TWITTER;
        Intent intent = new Intent(context, SnsShareActivity.class);
        intent.putExtra("share_type", type);
        intent.putExtra("ITEM", item);
        intent.putExtra("SHARE_MESSAGE", shareMessage);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard open so the user can start typing the comment straight away.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setContentView(jp.linebd.lbdmanga.R.layout.sharetimeline);
        Intent intent = getIntent();
        shareType = (SnsType) intent.getSerializableExtra("share_type");
        item = (Item) intent.getSerializableExtra("ITEM");
        shareMessage = intent.getStringExtra("SHARE_MESSAGE");

        // A missing or invalid item returns before any view is wired and closes the screen one
        // second later through finishDelayed.
        if (item == null || !item.isValid()) {
            finishDelayed();
            return;
        }

        Utils.setBackgroundTileRepeat(findViewById(R.id.preview_base));


        TextView headerTitle = (TextView) findViewById(R.id.header_center_text_title);
        headerTitle.setText(shareType.getLabelResId());
        headerTitle.setVisibility(View.VISIBLE);

        View cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        commentLengthView = (TextView) findViewById(R.id.comment_length);
        commentLengthView.setVisibility(View.GONE);
        editText = (EditText) findViewById(R.id.edittext);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length comes from the type's own inspector, not String.length. Example: max 140
                // and length 141 give 140 - 141 = -1, so the comment is over the limit, send is
                // disabled and the counter is marked selected. For TWITTER an empty comment
                // (length 0) also disables send.
                if (shareType.isCommentLengthShown()) {
                    int length = shareType.getCommentLengthInspector().getCommentLength(s.toString());
                    int max = shareType.getMaxCommentLength();
                    boolean beOver = (max - length) < 0;

                    boolean isDisabled = beOver;
                    if (shareType == SnsType.TWITTER) {
                        isDisabled = isDisabled || length <= 0;
                    }
                    commentLengthView.setText(getString(jp.linebd.lbdmanga.R.string.sns_share_comment_length_indicator, length, max));
                    if (isDisabled) {
                        // sendButton is only assigned further down, but the watcher first fires on
                        // the setText of the prefilled message, which runs after that assignment.
                        sendButton.setEnabled(false);
                        commentLengthView.setSelected(true);
                    } else {
                        sendButton.setEnabled(true);
                        commentLengthView.setSelected(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        attachTapToFocus((ScrollView) findViewById(R.id.scroll_view), editText);
        sendButton = (TextView) findViewById(R.id.send);
        sendButton.setText(jp.linebd.lbdmanga.R.string.send);
        sendButton.setOnClickListener(new sendButtonClickListener());
        TextView title = (TextView) findViewById(R.id.title);
        TextView author = (TextView) findViewById(R.id.author);
        TextView explanation = (TextView) findViewById(R.id.explanation);
        // Each case casts item.getItem() to the class matching the item kind. For BOOK, the square
        // thumbnail URL is preferred when getThumbnails is present; otherwise getThumbnail is
        // used.
        switch (item.getItemType()) {
            case BOOK: {
                Book book = (Book) item.getItem();
                title.setText(book.getDisplayName());
                author.setText(book.authorName);
                explanation.setText(book.explanation);
                if (book.getThumbnails() != null) {
                    loadThumbnail(book.getThumbnails().getSquare().getUrl());
                } else {
                    loadThumbnail(book.getThumbnail());
                }
                break;
            }
            case PRODUCT: {
                Product product = (Product) item.getItem();
                title.setText(product.name);
                author.setText(product.author_name);
                explanation.setText(product.explanation);
                loadThumbnail(product.getSquareThumb());
                break;
            }
            case INDIES_BOOK: {
                IndiesBook indiesBook = (IndiesBook) item.getItem();
                title.setText(indiesBook.getDisplayName());
                author.setText(indiesBook.getAuthorName());
                explanation.setText(indiesBook.getExplanation());
                loadThumbnail(indiesBook.getSquareThumbnail());
                break;
            }
            case INDIES_PRODUCT: {
                IndiesProduct indiesProduct = (IndiesProduct) item.getItem();
                title.setText(indiesProduct.getName());
                author.setText(indiesProduct.getAuthorName());
                explanation.setText(indiesProduct.getExplanation());
                loadThumbnail(indiesProduct.getSquareThumbnail());
                break;
            }
            // An unknown kind only schedules a delayed finish. The rest of onCreate, including the
            // authorisation request, still runs before the screen closes.
            default:
                finishDelayed();
                break;
        }

        // The counter starts as GONE above and is shown here only for types that display comment
        // length.
        commentLengthView.setVisibility(shareType.isCommentLengthShown() ? View.VISIBLE : View.GONE);
        // Setting the prefilled text fires the watcher, so the counter and send state reflect it;
        // the cursor is then moved to the end of the text.
        if (!TextUtils.isEmpty(shareMessage)) {
            editText.setText(shareMessage);
            editText.setSelection(editText.length());
        }
        if (!authRequested) {
            authRequested = true;
            // On success, an unauthorised account opens the connection screen with request code 1
            // and the redirect URL from the response. On failure, only the flag is reset and the
            // user stays on this screen.
            authApi.getAuthInfo(shareType.getCode()).enqueue(new DefaultErrorApiCallback() {
                @Override
                public void success(ApiResponse response) {
                    SnsAuthResponse snsAuthResponse = (SnsAuthResponse) response;
                    super.success(snsAuthResponse);
                    authRequested = false;
                    if (!snsAuthResponse.getResult().isAuthorised()) {
                        Intent intent = SnsConnectionActivity.createIntent(SnsShareActivity.this,
                                snsAuthResponse.getResult().getRedirectUrl());
                        startActivityForResult(intent, 1);
                    }
                }

                @Override
                public void failure(ApiResponse response) {
                    super.failure(response);
                    authRequested = false;
                }
            });
        }
    }

    // Request code 1: authorisation on open, 2: authorisation requested while sharing
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // For request code 1, RESULT_OK just lets the user keep editing. For request code 2, it
        // retries the interrupted share. Any other result code for either request shows a
        // cancellation toast and closes the screen.
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (requestCode == 2) {
                    startShare();
                }
            } else {
                LineManga.getToastUtility().showToast(jp.linebd.lbdmanga.R.string.sns_connection_canceled);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The closing animation applies to every finish, including cancel, the delayed finishes
        // and the cancelled connection.
        overridePendingTransition(jp.linebd.lbdmanga.R.anim.close_enter, jp.linebd.lbdmanga.R.anim.close_exit);
    }

    /**
     * When the share type carries a confirmation message, send only shows the dialog and its OK
     * button starts the share. No listener is set for cancel here. Otherwise the share starts at
     * once.
     */
    class sendButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (shareType.hasConfirmMessage()) {
                final CommonDialog.DialogBuilder dialogBuilder = new CommonDialog.DialogBuilder(SnsShareActivity.this);
                dialogBuilder.setTitle(getString(jp.linebd.lbdmanga.R.string.confirmation))
                        .setCenterTitle()
                        .setMessageText(getString(shareType.getConfirmMessageResId()))
                        .setOkText(getString(jp.linebd.lbdmanga.R.string.send))
                        .setOkListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startShare();
                            }
                        })
                        .setCancelText(getString(com.tapjoy.android.R.string.cancel));
                dialogBuilder.dialog.show(getSupportFragmentManager(), "confirmMessage");
            } else {
                startShare();
            }
        }
    }

    final void startShare() {
        // Only a task still RUNNING blocks a new one; a finished task is replaced by a fresh
        // AsyncTask, since each instance can execute only once.
        if (shareTask != null && shareTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        shareTask = new AsyncTask<Void, Void, AsyncResult<ShareResult>>() {
            // The comment is copied from the EditText on the UI thread in onPreExecute, so the
            // background thread reads a plain string instead of touching the view.
            private String comment;

            @Override
            protected AsyncResult<ShareResult> doInBackground(Void... args) {
                return share();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDefaultProgressDialog();
                comment = editText.getText().toString();
            }

            @Override
            protected void onPostExecute(AsyncResult<ShareResult> result) {
                super.onPostExecute(result);
                dismissProgressDialog();
                // Results are checked in this order. An exception is shown through showError. A
                // successful share uses the server's message or a default one, sets result 1 when
                // reading ahead is enabled, and shows the success dialog. An unauthenticated
                // result with a redirect URL opens the connection screen with code 2. Anything
                // else, including null data, shows the default error.
                if (result.hasError()) {
                    Utils.showError(SnsShareActivity.this, result.error);
                } else {
                    ShareResult data = result.data;
                    if (data != null) {
                        if (data.isShareSuccess()) {
                            String message = data.hasMessage() ? data.getMessage() : getString(jp.linebd.lbdmanga.R.string.send_complete);
                            if (data.isEnableReadingAhead()) {
                                setResult(1);
                            }
                            showShareSuccessDialog(message, item, data.showFreeCoin());
                            return;
                        } else if (!data.isAuthenticated() && data.getRedirectUrl() != null) {
                            Intent intent = SnsConnectionActivity.createIntent(SnsShareActivity.this, data.getRedirectUrl());
                            startActivityForResult(intent, 2);
                            return;
                        }
                    }
                    Utils.showDefaultError(SnsShareActivity.this);
                }
            }

            // Runs on the background thread. Any exception is stored in res.error rather than
            // thrown, and share types other than TWITTER and FACEBOOK leave data null, which ends
            // in the default error.
            private AsyncResult<ShareResult> share() {
                AsyncResult<ShareResult> res = new AsyncResult<ShareResult>();
                API api = new API(SnsShareActivity.this);
                try {
                    if (shareType == SnsType.TWITTER) {
                        res.data = api.shareToTwitter(item, comment);
                    } else if (shareType == SnsType.FACEBOOK) {
                        res.data = api.shareToFacebook(item, comment);
                    }
                } catch (Exception e) {
                    res.error = e;
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
                return res;
            }
        };
        shareTask.execute();
    }

    /**
     * A null or empty URL is skipped, leaving the image view as laid out. Otherwise Picasso loads
     * into it, with the progress view passed to the callback.
     */
    private void loadThumbnail(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageView imageView = (ImageView) findViewById(R.id.img);
        View progressView = findViewById(R.id.image_progress);
        LineManga.getPicasso().load(url)
                .into(imageView, new PicassoLoadingViewHoldCallback(progressView));
    }

    /**
     * The Handler is created on the calling thread, here the main thread, and finish runs 1000 ms
     * later, after onCreate has returned.
     */
    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1000);
    }

}
