/*
 * Shows the comments on a book or indies book, optionally for one episode, as two pages of
 * CommentListFragment (post order and iine order), with an input field for posting a new comment.
 * onCreate reads the item from the intent and builds a pager adapter whose shared listener sends
 * count, delete, report and iine events back here. A post runs prepareToPost, then getMyInfo, then
 * either a denial dialog, a profile edit screen or a confirm dialog, and finally postComment.
 * Flags such as postInProgress, iineInProgress and pendingDeleteCommentId keep one request of each
 * kind in flight. finish returns the net comment change to the caller.
 */
package jp.quatenex.linemanga.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.quatenex.android.commons.lang.JapaneseUtils;
import jp.quatenex.linemanga.android.adapter.CommentListAdapter;
import jp.quatenex.linemanga.android.api.BookApi;
import jp.quatenex.linemanga.android.api.CommentDeleteResponse;
import jp.quatenex.linemanga.android.api.IineApi;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.api.MemberApi;
import jp.quatenex.linemanga.android.api.SimpleResultResponse;
import jp.quatenex.linemanga.android.data.Comment;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.data.MyInfo;
import jp.quatenex.linemanga.android.dialog.CommonDialog;
import jp.quatenex.linemanga.android.fragment.CommentListFragment;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.ui.KeyboardHeightProvider;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.PrefUtils;
import jp.quatenex.linemanga.android.utils.SortType;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.WindowUtils;

public class CommentListActivity extends BaseFragmentActivity {
    /**
     * Keys of the result extras, written only in finish when the net comment count changed.
     */
    private static final String EXTRA_COMMENT_COUNT_DIFF = "commentCountDiff";
    private static final String EXTRA_HAS_COMMENT = "hasComment";
    private static final String EXTRA_ITEM_TYPE = "itemType";
    /**
     * Request code for the profile edit screen; onActivityResult retries prepareToPost when that
     * screen returns RESULT_OK.
     */
    private static final int REQUEST_PROFILE_EDIT_CODE = 1;

    /**
     * Read from resources on the first updateLengthStatus call and cached here; null means it has
     * not been read yet.
     */
    private Integer commentLengthMax;

    @InjectView(R.id.root) ConstraintLayout mRoot;
    @InjectView(R.id.subbar_layout) View mSubbarLayout;
    @InjectView(R.id.input_layout) View mInputLayoutView;
    @InjectView(R.id.iine_tab) RelativeLayout mIineTab;
    @InjectView(R.id.post_tab) RelativeLayout mPostTab;
    @InjectView(R.id.iine_tab_text) TextView iineTabText;
    @InjectView(R.id.post_tab_text) TextView postTabText;
    @InjectView(R.id.iine_tab_subbar) View mIineTabSubbar;
    @InjectView(R.id.post_tab_subbar) View mPostTabSubbar;
    @InjectView(R.id.title) TextView mTitleView;
    @InjectView(R.id.list_view_pager) ViewPager mListViewPager;
    @InjectView(R.id.empty) View mEmptyView;
    @InjectView(R.id.progress) View mProgressView;
    @InjectView(R.id.comment_status) TextView mCommentStatusView;
    @InjectView(R.id.comment) EditText mCommentView;
    @InjectView(R.id.comment_detail_layout) View mCommentDetailLayout;

    /**
     * deleteDialog is built in onDeleteComment and postConfirmDialog in showPostConfirmDialog;
     * each is replaced on every new prompt.
     */
    CommonDialog deleteDialog, postConfirmDialog;

    /**
     * Created once in onCreate; onResume installs its listener, and onDestroy clears the listener
     * and dismisses the popup.
     */
    private KeyboardHeightProvider keyboardHeightProvider;

    private MemberApi memberApi = LineManga.createApi(MemberApi.class);
    BookApi bookApi = LineManga.createApi(BookApi.class);
    IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
    private IineApi iineApi = LineManga.createApi(IineApi.class);
    /**
     * Throttles tab switching: a tab call does nothing when checkInterval returns true.
     */
    private CheckIntervalBoolean intervalCheck = new CheckIntervalBoolean();

    /**
     * Episode number as a string; when null or empty, the title carries no episode prefix.
     */
    private String episodeNo;

    /**
     * postInProgress blocks a second post: prepareToPost sets it, and it is cleared when an
     * attempt ends (too short, denied, sent to profile edit, dialog cancelled, request failed, or
     * one second after success). When showGuidelineOnResume is true, onResume resets it and starts
     * prepareToPost. hasComment is returned by finish.
     */
    boolean postInProgress, showGuidelineOnResume, hasComment;
    /**
     * Set while an iine create or cancel request is pending, so further taps are ignored; cleared
     * on success or failure in IineUpdateCallback.
     */
    private boolean iineInProgress;

    /**
     * commentCount is the latest total from a fragment. commentCountDiff is the net change made
     * here, +1 per post and -1 per delete; two posts and one delete give 1.
     */
    int commentCount, commentCountDiff;
    /**
     * Id of the comment waiting for delete confirmation; set in onDeleteComment and cleared on
     * cancel, success or failure.
     */
    String pendingDeleteCommentId;
    ListViewPagerAdapter pagerAdapter;
    ItemType itemType;
    String itemId;
    /**
     * Stored only once getMyInfo reports a member who is not denied and has a nickname;
     * postComment reads the nickname from it.
     */
    MyInfo myInfo;

    /**
     * The Comment object the pending iine request acts on; IineUpdateCallback flips its state when
     * the request succeeds.
     */
    private Comment iineTargetComment;

    /**
     * A null episode becomes a null itemVolume extra, so the screen shows no episode prefix;
     * episode 3 is sent as the string "3".
     */
    public static Intent createBookIntent(Context context, String bookId, Integer episodeNo) {
        String episodeString = episodeNo == null ? null : String.valueOf(episodeNo);
        return new Intent(context, CommentListActivity.class)
                .putExtra(EXTRA_ITEM_TYPE, ItemType.BOOK)
                .putExtra("itemId", bookId)
                .putExtra("itemVolume", episodeString);
    }

    /**
     * The episode is always present here, since the int is always turned into a string.
     */
    public static Intent createIndiesBookIntent(Context context, String bookId, int episodeNo) {
        String episodeString = String.valueOf(episodeNo);
        return new Intent(context, CommentListActivity.class)
                .putExtra(EXTRA_ITEM_TYPE, ItemType.INDIES_BOOK)
                .putExtra("itemId", bookId)
                .putExtra("itemVolume", episodeString);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(jp.linebd.lbdmanga.R.layout.comment_list_activity);
        ButterKnife.inject(this);

        // Extras are read with the same keys the two factory methods write.
        Intent intent = getIntent();
        itemType = (ItemType) intent.getSerializableExtra(EXTRA_ITEM_TYPE);
        itemId = intent.getStringExtra("itemId");
        episodeNo = intent.getStringExtra("itemVolume");

        // With episode "3", the title becomes the episode_no string formatted with "3", a space,
        // then the comment label; without an episode it is the label alone.
        String title = getString(jp.linebd.lbdmanga.R.string.comment);
        if (!TextUtils.isEmpty(episodeNo)) {
            title = getString(jp.linebd.lbdmanga.R.string.episode_no, episodeNo) + " " + title;
        }
        mTitleView.setText(title);

        // The provider is built only once, and showing its popup is deferred to a posted runnable
        // rather than done inline.
        if (keyboardHeightProvider == null) {
            keyboardHeightProvider = new KeyboardHeightProvider(this);
            mRoot.post(new Runnable() {
                @Override
                public void run() {
                    // Show the measuring popup once the parent view is attached to a window
                    KeyboardHeightProvider provider = keyboardHeightProvider;
                    if (!provider.isShowing() && provider.contentView.getWindowToken() != null) {
                        provider.showAtLocation(provider.contentView, 0, 0, 0);
                    }
                }
            });
        }

        // The adapter builds both fragments at once and attaches the shared listener to each of
        // them.
        pagerAdapter = new ListViewPagerAdapter(getSupportFragmentManager(), itemType, itemId);
        mListViewPager.setAdapter(pagerAdapter);
        mListViewPager.addOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Page 0 is the post-order list and page 1 the iine list; the selected
                        // text and the visible underline follow the chosen page.
                        boolean isPostSelected = position == 0;
                        iineTabText.setSelected(!isPostSelected);
                        postTabText.setSelected(isPostSelected);
                        mPostTabSubbar.setVisibility(isPostSelected ? View.VISIBLE : View.GONE);
                        mIineTabSubbar.setVisibility(isPostSelected ? View.GONE : View.VISIBLE);
                    }
                }
        );

        // Kept hidden until onCommentCountLoaded reports a count of zero.
        mEmptyView.setVisibility(View.GONE);

        mCommentView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refreshes the length counter after every edit, including the text reset that
                // follows a successful post.
                updateLengthStatus(s.length());
            }

        });
        // Shows the counter before any typing, starting at the current text length.
        updateLengthStatus(mCommentView.getText().length());

        // Tab state is set directly here to match page 0, the page shown first.
        iineTabText.setSelected(false);
        postTabText.setSelected(true);
        // Goes through the same interval check as a tab tap, so this call can be skipped when
        // checkInterval returns true.
        showListSortByPost();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the profile edit request is handled; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_PROFILE_EDIT_CODE:
                if (resultCode == RESULT_OK) {
                    // プロフィール編集成功したので、改めてREST APIたたきなおして、オーケー
                    prepareToPost();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The guideline flag is stored in preferences before the post is retried, so this branch
        // runs once per setting of the flag.
        if (showGuidelineOnResume) {
            showGuidelineOnResume = false;
            PrefUtils.getInstance(this).setBooleanPref("hasCommentGuidelineShown", true);
            prepareToPost();
        }

        // A new listener is installed on each resume and removed in onDestroy.
        keyboardHeightProvider.listener =
                new KeyboardHeightProvider.Listener() {
                    @Override
                    public final void onKeyboardHeightChanged(int keyboardHeight) {
                        // Clones the current constraints, sets the input layout's bottom margin to
                        // the keyboard height and reapplies them, so the input sits above the
                        // keyboard; a height of 0 puts it back at the bottom.
                        ConstraintSet set = new ConstraintSet();
                        set.clone(mRoot);
                        set.setMargin(R.id.input_layout, ConstraintSet.BOTTOM, keyboardHeight);
                        set.applyTo(mRoot);
                    }

                    @Override
                    public final void onKeyboardShown() {
                        // The left padding is reused for all four sides, and the field grows to at
                        // most four lines with the detail layout shown.
                        int padding = mCommentView.getPaddingLeft();
                        mCommentView.setPadding(padding, padding, padding, padding);
                        mCommentView.setMinLines(1);
                        mCommentView.setMaxLines(4);
                        mCommentView.setGravity(Gravity.TOP);

                        mCommentDetailLayout.setVisibility(View.VISIBLE);

                        mCommentView.requestFocus();
                        WindowUtils.showKeyboard(mCommentView);
                    }

                    @Override
                    public final void onKeyboardHidden() {
                        // Collapses the field to one centred line with no vertical padding and
                        // hides the detail layout.
                        int padding = mCommentView.getPaddingLeft();
                        mCommentView.setPadding(padding, 0, padding, 0);
                        mCommentView.setMinLines(1);
                        mCommentView.setMaxLines(1);
                        mCommentView.setGravity(Gravity.CENTER_VERTICAL);

                        mCommentDetailLayout.setVisibility(View.GONE);

                        mCommentView.clearFocus();
                    }
                };
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before the popup is dismissed, and both happen before the
        // superclass teardown.
        keyboardHeightProvider.listener = null;
        keyboardHeightProvider.dismiss();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Only a nonzero net change is reported; one post followed by deleting it gives 0 and so
        // RESULT_CANCELED.
        if (commentCountDiff != 0) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_COMMENT_COUNT_DIFF, commentCountDiff);
            intent.putExtra(EXTRA_HAS_COMMENT, hasComment);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only down and up events are checked, and every event is still dispatched afterwards. An
        // up inside the input layout focuses the field and shows the keyboard; a down outside it
        // hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            Rect outRect = new Rect();
            mInputLayoutView.getGlobalVisibleRect(outRect);
            // The raw event coordinates are tested against the input layout's global visible
            // rectangle.
            boolean isInViewRect = outRect.contains((int)event.getRawX(), (int)event.getRawY());
            if (isInViewRect && event.getAction() == MotionEvent.ACTION_UP) {
                mCommentView.requestFocus();
                WindowUtils.showKeyboard(mCommentView);
            } else if (!isInViewRect && event.getAction() == MotionEvent.ACTION_DOWN) {
                WindowUtils.hideKeyboard(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * For 12 typed characters, the comment_length string is formatted with 12 and the cached
     * maximum.
     */
    private void updateLengthStatus(int length) {
        if (commentLengthMax == null) {
            commentLengthMax = getResources().getInteger(jp.linebd.lbdmanga.R.integer.comment_length_max);
        }
        mCommentStatusView.setText(getString(jp.linebd.lbdmanga.R.string.comment_length, length, commentLengthMax));
    }

    /**
     * Two fixed pages whose fragments are created in the constructor and handed back by getItem
     * every time.
     */
    class ListViewPagerAdapter extends FragmentPagerAdapter {
        CommentListFragment postFragment, iineFragment;

        public ListViewPagerAdapter(FragmentManager fm, ItemType itemType, String itemId) {
            super(fm);
            postFragment = CommentListFragment.newInstance(SortType.POST, itemType, itemId);
            iineFragment = CommentListFragment.newInstance(SortType.IINE, itemType, itemId);
            // The listener field's initializer runs before this constructor body, so it is already
            // set when assigned to both fragments.
            postFragment.listener = listener;
            iineFragment.listener = listener;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return postFragment;
                case 1:
                    return iineFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Shared by both fragments, so events from either page update the same activity state.
         */
        private CommentListFragment.Listener listener = new CommentListFragment.Listener() {
            @Override
            public final void onCommentCountLoaded(int commentCount) {
                // The count is stored, and the title shows it through Utils.formatNumber, with the
                // episode prefix when there is one. The empty view appears only for zero, and the
                // tabs and pager are made visible.
                CommentListActivity.this.commentCount = commentCount;
                mProgressView.setVisibility(View.GONE);
                String title = getString(jp.linebd.lbdmanga.R.string.comment_with_no, Utils.formatNumber(commentCount));
                if (!TextUtils.isEmpty(episodeNo)) {
                    title = getString(jp.linebd.lbdmanga.R.string.episode_no, episodeNo) + " " + title;
                }
                mTitleView.setText(title);
                mEmptyView.setVisibility(commentCount == 0 ? View.VISIBLE : View.GONE);
                mSubbarLayout.setVisibility(View.VISIBLE);
                mListViewPager.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onDeleteComment(Comment comment) {
                // The id is kept as a string for the delete APIs; the dialog's OK button calls
                // deleteComment, while cancelling clears the id so deleteComment does nothing.
                pendingDeleteCommentId = String.valueOf(comment.getId());
                deleteDialog = new CommonDialog.DialogBuilder(CommentListActivity.this)
                        .setMessageText(getString(jp.linebd.lbdmanga.R.string.comment_delete_confirm))
                        .setOkText(getString(com.tapjoy.android.R.string.ok))
                        .setCancelText(getString(com.tapjoy.android.R.string.cancel))
                        .setOkListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deleteComment();
                                    }
                                }
                        )
                        .setCancelCallback(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingDeleteCommentId = null;
                                    }
                                }
                        ).showWithTag(getSupportFragmentManager(), "confirmToDelete");
            }

            @Override
            public final void onReportComment(Comment comment) {
                // The report screen is chosen by item type, and each variant receives the
                // comment's id and body.
                Intent intent = null;
                switch (itemType) {
                    case BOOK:
                        intent = UserReportActivity.createCommentReportIntent(
                                CommentListActivity.this, comment.getId(), comment.getBody()
                        );
                        break;
                    case INDIES_BOOK:
                        intent = UserReportActivity.createIndiesCommentReportIntent(
                                CommentListActivity.this, comment.getId(), comment.getBody()
                        );
                        break;
                }
                startActivity(intent);
            }

            @Override
            public final void onIineClick(Comment comment) {
                // Taps on one's own comment, or while another iine request is pending, are
                // ignored.
                if (iineInProgress || comment.isMyselfPost()) return;

                iineTargetComment = comment;
                iineInProgress = true;

                // A comment already marked is cancelled and any other one is created; both paths
                // use IineUpdateCallback, which changes local state only on success.
                if (comment.isFinOfIine()) {
                    switch (itemType) {
                        case BOOK:
                            iineApi.cancelReviewOrCommentByBookCommentId(
                                    comment.getId()
                            ).enqueue(new IineUpdateCallback());
                            break;
                        case INDIES_BOOK:
                            iineApi.cancelReviewOrCommentByIndiesBookCommentId(
                                    comment.getId()
                            ).enqueue(new IineUpdateCallback());
                            break;
                    }
                } else {
                    switch (itemType) {
                        case BOOK:
                            iineApi.createReviewOrCommentByBookCommentId(
                                    comment.getId()
                            ).enqueue(new IineUpdateCallback());
                            break;
                        case INDIES_BOOK:
                            iineApi.createReviewOrCommentByIndiesBookCommentId(
                                    comment.getId()
                            ).enqueue(new IineUpdateCallback());
                            break;
                    }
                }
            }
        };
    }

    @OnClick(R.id.comment_post)
    void prepareToPost() {
        if (postInProgress) {
            return;
        }

        // Set before validation and the network call, so repeated taps during either are ignored.
        postInProgress = true;

        String comment;
        if (mCommentView.getText() != null) {
            comment = mCommentView.getText().toString();
        } else {
            comment = null;
        }

        // The length is measured after JapaneseUtils.trim; with a minimum of 5, a 3-character
        // result shows the too-short toast and clears the flag.
        int commentLengthMin = getResources().getInteger(jp.linebd.lbdmanga.R.integer.comment_length_min);
        if (TextUtils.isEmpty(comment) || JapaneseUtils.trim(comment).length() < commentLengthMin) {
            LineManga.getToastUtility().showToast(jp.linebd.lbdmanga.R.string.error_comment_too_short);
            postInProgress = false;
            return;
        }

        // Member info is fetched on every attempt, so denial and nickname are checked against the
        // server's current data.
        memberApi.getMyInfo().enqueue(
                new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse response) {
                        super.success(response);
                        MyInfo myInfo = (MyInfo) ((SimpleResultResponse) response).getResult();
                        if (myInfo.isPostDenied()) {
                            showPostDeniedDialog();
                        } else if (TextUtils.isEmpty(myInfo.getNickname())) {
                            // 未設定なので、プロフィール画面に飛ばす
                            Intent intent = ProfileEditActivity.createIntent(
                                    CommentListActivity.this, null, null
                            );
                            // The flag is cleared so that the prepareToPost call made by
                            // onActivityResult after editing is not blocked.
                            startActivityForResult(intent, REQUEST_PROFILE_EDIT_CODE);
                            postInProgress = false;
                        } else {
                            // Kept for postComment, which runs only after the user confirms.
                            CommentListActivity.this.myInfo = myInfo;
                            // 確認ダイアログ
                            showPostConfirmDialog();
                        }
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                        postInProgress = false;
                    }
                }
        );
    }

    @OnClick(R.id.post_tab)
    void showListSortByPost() {
        if (intervalCheck.checkInterval()) {
            return;
        }

        // Page 0 holds the post-order list; the page change listener updates the tab visuals.
        mListViewPager.setCurrentItem(0);
    }

    @OnClick(R.id.iine_tab)
    void showListSortByIine() {
        if (intervalCheck.checkInterval()) {
            return;
        }

        // Page 1 holds the iine list.
        mListViewPager.setCurrentItem(1);
    }

    /**
     * Both tabs are disabled while a post or delete request runs and are enabled again after the
     * response.
     */
    private void setTabsEnabled(boolean enabled) {
        mIineTab.setEnabled(enabled);
        mPostTab.setEnabled(enabled);
    }

    private void deleteComment() {
        // Nothing is sent when no id is pending, for example after the dialog was cancelled.
        if (TextUtils.isEmpty(pendingDeleteCommentId)) {
            return;
        }
        setTabsEnabled(false);
        switch (itemType) {
            case BOOK:
                bookApi.deleteCommentByBookCommentId(pendingDeleteCommentId)
                        .enqueue(new DeleteBookCommentCallback());
                return;
            case INDIES_BOOK:
                indiesApi.deleteCommentByIndiesBookCommentId(pendingDeleteCommentId)
                        .enqueue(new DeleteBookCommentCallback());
                break;
        }
    }

    /**
     * Shows a single dismiss button labelled OK; the flag is cleared right away because no post
     * follows.
     */
    private void showPostDeniedDialog() {
        new CommonDialog.DialogBuilder(this)
                .setMessageText(getString(jp.linebd.lbdmanga.R.string.post_denied_message))
                .setCancelText(getString(com.tapjoy.android.R.string.ok))
                .hideOkButton()
                .showWithTag(getSupportFragmentManager(), "denial");
        postInProgress = false;
    }

    /**
     * OK calls postComment and leaves postInProgress set until the response arrives; the cancel
     * button and back-cancelling both clear the flag.
     */
    private void showPostConfirmDialog() {
        postConfirmDialog = new CommonDialog.DialogBuilder(this)
                .setOkText(getString(com.tapjoy.android.R.string.ok))
                .setCancelText(getString(com.tapjoy.android.R.string.cancel))
                .setMessageText(getString(jp.linebd.lbdmanga.R.string.comment_post_confirm))
                .setCancelListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                postInProgress = false;
                            }
                        }
                )
                .setOkListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                postComment();
                            }
                        }
                )
                .setCancelCallback(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                postInProgress = false;
                            }
                        }
                ).showWithTag(getSupportFragmentManager(), "confirmToPost");
    }

    private void postComment() {
        // myInfo was set in prepareToPost before this dialog opened. The body is sent untrimmed,
        // although validation used the trimmed length.
        String nickname = myInfo.getNickname();
        String body = mCommentView.getText().toString();
        setTabsEnabled(false);
        switch (itemType) {
            case BOOK:
                bookApi.createOrUpdateBookComment(itemId, nickname, body)
                        .enqueue(new CreateOrUpdateBookCommentCallback());
                return;
            case INDIES_BOOK:
                indiesApi.createOrUpdateBookComment(itemId, nickname, body)
                        .enqueue(new CreateOrUpdateBookCommentCallback());
                break;
        }
    }

    class CreateOrUpdateBookCommentCallback extends ApiCallback<ApiResponse> {
        @Override
        public void success(ApiResponse response) {
            super.success(response);
            // Both pages reset their paging so that each one reloads.
            pagerAdapter.postFragment.resetPaging();
            pagerAdapter.iineFragment.resetPaging();
            LineManga.getToastUtility().showToast(jp.linebd.lbdmanga.R.string.comment_posted);
            commentCountDiff++;
            hasComment = true;
            // Tabs and the post flag are unlocked 1000 ms after success, so another post cannot
            // start within that second.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            setTabsEnabled(true);
                            postInProgress = false;
                        }
                    },
                    1000L
            );
            // Clearing the field fires afterTextChanged, which resets the counter to 0.
            mCommentView.setText(null);
            WindowUtils.hideKeyboard(CommentListActivity.this);

            // Local broadcast announcing a new comment to other receivers in the app.
            Intent intent = new Intent("filter_comment_create");
            LocalBroadcastManager.getInstance(CommentListActivity.this).sendBroadcast(intent);
        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);

            // A server message is shown when the status has both an error code and a non-empty
            // message; otherwise showErrorByStatus chooses the error.
            String message = response.getStatus().getMessage();
            if (response.getStatus().getErrorCode() != null && !TextUtils.isEmpty(message)) {
                LineManga.getToastUtility().showToast(message, Toast.LENGTH_SHORT);
            } else {
                showErrorByStatus(response.getStatus());
            }

            setTabsEnabled(true);
            postInProgress = false;
        }
    }

    /**
     * The response is cast to CommentDeleteResponse to read whether the user still has a comment.
     */
    class DeleteBookCommentCallback extends ApiCallback {
        @Override
        public void success(ApiResponse response) {
            CommentDeleteResponse commentDeleteResponse = (CommentDeleteResponse) response;

            super.success(commentDeleteResponse);
            // As after a post, both pages reset their paging so that each one reloads.
            pagerAdapter.postFragment.resetPaging();
            pagerAdapter.iineFragment.resetPaging();
            pendingDeleteCommentId = null;
            LineManga.getToastUtility().showToast(jp.linebd.lbdmanga.R.string.delete_completion);
            commentCountDiff--;
            // hasComment is taken from the delete response rather than simply set to false.
            hasComment = commentDeleteResponse.getResult().isComment();
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            setTabsEnabled(true);
                            // The post flag is cleared here too, 1000 ms after the delete
                            // succeeds.
                            postInProgress = false;
                        }
                    },
                    1000L
            );

            Intent intent = new Intent("filter_comment_delete");
            LocalBroadcastManager.getInstance(CommentListActivity.this).sendBroadcast(intent);
        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);
            // On failure the pending id is dropped, so a retry needs a fresh confirmation.
            showError(jp.linebd.lbdmanga.R.string.error_delete_failed);
            pendingDeleteCommentId = null;
            setTabsEnabled(true);
        }
    }

    class IineUpdateCallback extends DefaultErrorApiCallback<ApiResponse> {
        @Override
        public void success(ApiResponse response) {
            super.success(response);

            if (iineTargetComment != null) {
                // Flips the stored state: a comment not yet marked with count 7 becomes marked
                // with count 8, and a marked one goes down by 1.
                boolean isFin = !iineTargetComment.isFinOfIine();
                iineTargetComment.setFinOfIine(isFin);
                iineTargetComment.setIineCount(
                        iineTargetComment.getIineCount() + (isFin ? 1 : -1)
                );

                // The adapter of the page currently shown is notified right after the change.
                CommentListFragment fragment = (CommentListFragment) pagerAdapter.getItem(
                        mListViewPager.getCurrentItem()
                );
                fragment.adapter.notifyDataSetChanged();

                // Each page holds its own Comment objects, matched here by id and updated the
                // same way, except the one already flipped above. An adapter can be null, and
                // then nothing is updated on that page.
                for (int position = 0; position < 2; position++) {
                    fragment = (CommentListFragment) pagerAdapter.getItem(position);
                    CommentListAdapter adapter = fragment.adapter;
                    if (adapter != null) {
                        for (Comment comment : adapter.comments) {
                            if (comment != iineTargetComment
                                    && iineTargetComment.getId() == comment.getId()) {
                                comment.setFinOfIine(isFin);
                                comment.setIineCount(comment.getIineCount() + (isFin ? 1 : -1));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // Cleared only after both pages are updated, so the next tap can start a request.
            iineInProgress = false;
        }

        @Override
        public void failure(ApiResponse response) {
            super.failure(response);
            // On failure the comment's state and count are left unchanged and only the flag is
            // cleared.
            iineInProgress = false;
        }
    }
}
