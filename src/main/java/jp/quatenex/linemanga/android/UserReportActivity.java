/*
 * Collects a user report about a comment, a review or an indie book: the reason is picked in a
 * separate list activity, a free-text detail is optional or required depending on the reason, and
 * the report is posted to one of two APIs. The static factories fill the intent extras that
 * onCreate reads into reportType, itemType and the ids, and reportType then selects the header,
 * the visible sections, the reason list and the API used. refreshSendState recomputes the reason
 * label, comment counter and send-button state, and runs on create, on each text change and after
 * a reason comes back. mReportReasonId is the field marked for instance-state saving, and a
 * successful send sets RESULT_OK and finishes.
 */
package jp.quatenex.linemanga.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import icepick.Icicle;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.JapaneseUtils;
import jp.quatenex.linemanga.android.api.CommentUserReportApi;
import jp.quatenex.linemanga.android.api.IndiesUserReportApi;
import jp.quatenex.linemanga.android.data.CommentUserReportReason;
import jp.quatenex.linemanga.android.data.IndiesUserReportCreateResult;
import jp.quatenex.linemanga.android.data.IndiesUserReportReason;
import jp.quatenex.linemanga.android.data.ItemType;
import jp.quatenex.linemanga.android.dialog.AlertDialogFragment;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.Status;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.Utils;
import jp.quatenex.linemanga.android.utils.WindowUtils;

public class UserReportActivity extends BaseFragmentActivity implements AlertDialogFragment.AlertDialogInterface {

	private static final String EXTRA_REPORT_TYPE = "reportType";

	private static final String EXTRA_ITEM_TYPE = "itemType";

	private static final String EXTRA_REVIEW_ID = "reviewId";

	private static final String EXTRA_COMMENT_ID = "commentId";

	private static final String EXTRA_TARGET_COMMENT_BODY = "targetCommentBody";

	private static final String EXTRA_BOOK_ID = "itemId";

	/**
	 * Request code for the reason list; onActivityResult reads a reason id only for this code
	 * together with RESULT_OK.
	 */
	private static final int ACTIVITY_RESULT_BOOKMARK_REASONS = 1;

	/**
	 * Review and comment reports both use UNIFY_REPORT with ItemType.BOOK and differ only in the
	 * id extra; the absent one reads as 0 in onCreate and becomes null.
	 */
	public static Intent createReviewReportIntent(Context context, long reviewId, String targetCommentBody) {
		Intent intent = new Intent(context, UserReportActivity.class);
		intent.putExtra(EXTRA_REPORT_TYPE, UNIFY_REPORT);
		intent.putExtra(EXTRA_ITEM_TYPE, ItemType.BOOK);
		intent.putExtra(EXTRA_REVIEW_ID, reviewId);
		intent.putExtra(EXTRA_TARGET_COMMENT_BODY, targetCommentBody);
		return intent;
	}

	public static Intent createCommentReportIntent(Context context, long commentId, String targetCommentBody) {
		Intent intent = new Intent(context, UserReportActivity.class);
		intent.putExtra(EXTRA_REPORT_TYPE, UNIFY_REPORT);
		intent.putExtra(EXTRA_ITEM_TYPE, ItemType.BOOK);
		intent.putExtra(EXTRA_COMMENT_ID, commentId);
		intent.putExtra(EXTRA_TARGET_COMMENT_BODY, targetCommentBody);
		return intent;
	}

	/**
	 * Stores the indie comment's id under EXTRA_COMMENT_ID; the send path passes it as
	 * indiesItemId, leaving reviewId and commentId null.
	 */
	public static Intent createIndiesCommentReportIntent(Context context, long commentId, String targetCommentBody) {
		Intent intent = new Intent(context, UserReportActivity.class);
		intent.putExtra(EXTRA_REPORT_TYPE, UNIFY_REPORT);
		intent.putExtra(EXTRA_ITEM_TYPE, ItemType.INDIES_BOOK);
		intent.putExtra(EXTRA_COMMENT_ID, commentId);
		intent.putExtra(EXTRA_TARGET_COMMENT_BODY, targetCommentBody);
		return intent;
	}

	/**
	 * Carries a string book id and no target comment body, and onCreate hides the quoted-comment
	 * group and description for this type.
	 */
	public static Intent createIndiesUserReportIntent(Context context, String bookId) {
		Intent intent = new Intent(context, UserReportActivity.class);
		intent.putExtra(EXTRA_REPORT_TYPE, INDIES_USER_REPORT);
		intent.putExtra(EXTRA_ITEM_TYPE, ItemType.INDIES_BOOK);
		intent.putExtra(EXTRA_BOOK_ID, bookId);
		return intent;
	}

	@Override
	public final void onDialogButtonClick(AlertDialogFragment dialog, int which) {
	}

	@Override
	public final void onDialogCancelled(AlertDialogFragment dialog) {
	}

	/**
	 * Report-type codes kept in EXTRA_REPORT_TYPE; an intent without that extra reads 0, which
	 * matches no case in onCreate, refreshSendState, the send listener or selectReportReason.
	 */
	private static final int UNIFY_REPORT = 1;
	private static final int INDIES_USER_REPORT = 2;

	private int reportType;
	private ItemType itemType;

	private String itemId;
	/**
	 * Boxed so that a missing id is null; onCreate maps a 0 extra to null before these reach the
	 * API call.
	 */
	private Long reviewId;
	private Long commentId;
	private String targetCommentBody;

	@InjectView(R.id.progress) View mProgressView;
	@InjectView(R.id.header_center_text_title) TextView mHeaderCenterTextTitleView;

	@InjectView(R.id.target_comment_group) View mTargetCommentGroup;
	@InjectView(R.id.target_comment_body) TextView mTargetCommentBodyView;

	@InjectView(R.id.report_reason_label) TextView mReportReasonLabelView;
	@InjectView(R.id.report_reason) TextView mReportReasonView;
	@InjectView(R.id.report_comment_label) TextView mReportCommentLabelView;
	@InjectView(R.id.report_comment) EditText mReportCommentView;
	@InjectView(R.id.report_comment_status) TextView mReportCommentStatusView;

	@InjectView(R.id.description) View mDescriptionView;

	@InjectView(R.id.send) View mSendView;
	@InjectView(R.id.send_tablet) View mTabletSendView;

	/**
	 * -1 means no reason chosen yet; refreshSendState looks up a reason only for values of 0 or
	 * more, and the current value is handed to the reason list intents.
	 */
	@Icicle int mReportReasonId = -1;

	/**
	 * Lets the send listener return early on taps that checkInterval reports as too soon after the
	 * last one.
	 */
	private CheckIntervalBoolean checkInterval = new CheckIntervalBoolean();

	private CommentUserReportApi commentUserReportApi;
	private IndiesUserReportApi indiesUserReportApi;

	/**
	 * Both API clients are built when the activity object is constructed, before onCreate,
	 * whichever report type is used.
	 */
	public UserReportActivity() {
		commentUserReportApi = LineManga.createApi(CommentUserReportApi.class);
		indiesUserReportApi = LineManga.createApi(IndiesUserReportApi.class);
	}

	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// ignore repeated taps
			if (checkInterval.checkInterval()) {
				return;
			}
			// Only a comment whose trimmed length is between 1 and the minimum minus one is
			// rejected; an empty or blank one passes with len 0. With a minimum of 5, "ab " trims
			// to 2 and shows the toast, while "" is sent.
			String comment = mReportCommentView.getText() != null ? mReportCommentView.getText().toString() : null;
			int len = TextUtils.isEmpty(comment) ? 0 : JapaneseUtils.trim(comment).length();
			int commentLengthMin = getResources().getInteger(jp.linebd.lbdmanga.R.integer.comment_length_min);
			if (len > 0 && len < commentLengthMin) {
				LineManga.getToastUtility().showToast(jp.linebd.lbdmanga.R.string.error_comment_too_short);
				return;
			}
			switch (reportType) {
				case UNIFY_REPORT:
					// Progress is shown before the asynchronous call, and both callbacks hide it
					// again.
					showProgress();
					Long reviewId = null;
					Long commentId = null;
					Long indiesItemId = null;
					// itemType must be non-null here, as a switch on a null enum throws
					// NullPointerException; for BOOK the review and comment ids go as they are,
					// for INDIES_BOOK the stored commentId goes as indiesItemId.
					switch(itemType) {
						case BOOK:
							reviewId = UserReportActivity.this.reviewId;
							commentId = UserReportActivity.this.commentId;
							break;
						case INDIES_BOOK:
							indiesItemId = UserReportActivity.this.commentId;
							break;
					}
					String comment2 = mReportCommentView.getText().toString();
					commentUserReportApi.create(
							reviewId, commentId, 0L, indiesItemId, comment2, mReportReasonId)
							.enqueue(new ApiCallback<ApiResponse>() {
								@Override
								public void success(ApiResponse apiResponse) {
									super.success(apiResponse);
									hideProgress();
									// On success the caller gets RESULT_OK, and the finish
									// transition is applied right after finish.
									LineManga.getToastUtility().showToast(getString(jp.linebd.lbdmanga.R.string.user_report_done), Toast.LENGTH_SHORT);
									setResult(RESULT_OK);
									finish();
									WindowUtils.applyFinishTransition(UserReportActivity.this);
								}

								@Override
								public void failure(ApiResponse apiResponse) {
									super.failure(apiResponse);
									hideProgress();
									Status status = apiResponse.getStatus();
									// The server's message is shown only when the error code is
									// present and nonzero and the message is non-empty; otherwise
									// showErrorByStatus handles the status.
									if (
										   status.getErrorCode() != null
										&& status.getErrorCode() != 0
										&& !TextUtils.isEmpty(status.getMessage())
									) {
										LineManga.getToastUtility().showToast(status.getMessage(), Toast.LENGTH_SHORT);
									} else {
										showErrorByStatus(apiResponse.getStatus());
									}
								}
							});
					break;
				case INDIES_USER_REPORT:
					showProgress();
					// The detail is sent untrimmed, as typed, like comment2 in the other branch.
					String report_comment = mReportCommentView.getText().toString();
					indiesUserReportApi.create(itemId, mReportReasonId, report_comment)
						.enqueue(new ApiCallback<IndiesUserReportCreateResult>() {
							@Override
							public void success(IndiesUserReportCreateResult result) {
								super.success(result);
								hideProgress();
								LineManga.getToastUtility().showToast(getString(jp.linebd.lbdmanga.R.string.user_report_done), Toast.LENGTH_SHORT);
								setResult(RESULT_OK);
								finish();
								WindowUtils.applyFinishTransition(UserReportActivity.this);
							}

							@Override
							public void failure(ApiResponse apiResponse) {
								super.failure(apiResponse);
								hideProgress();
								Status status = apiResponse.getStatus();
								// Here any present error code, including 0, with a non-empty
								// message is enough to show the server's text.
								if (status.getErrorCode() != null && !TextUtils.isEmpty(status.getMessage())) {
									LineManga.getToastUtility().showToast(status.getMessage(), Toast.LENGTH_SHORT);
								} else {
									showErrorByStatus(apiResponse.getStatus());
								}
							}
						});
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(jp.linebd.lbdmanga.R.layout.user_report_activity);
		ButterKnife.inject(this);

		Intent intent = getIntent();
		// Missing extras read as 0, and the long ids are then mapped from 0 to null.
		reportType = intent.getIntExtra(EXTRA_REPORT_TYPE, 0);
		itemType = (ItemType) intent.getSerializableExtra(EXTRA_ITEM_TYPE);
		itemId = intent.getStringExtra(EXTRA_BOOK_ID);
		reviewId = intent.getLongExtra(EXTRA_REVIEW_ID, 0);
		reviewId = reviewId == 0 ? null : reviewId;
		commentId = intent.getLongExtra(EXTRA_COMMENT_ID, 0);
		commentId = commentId != 0 ? commentId : null;
		targetCommentBody = intent.getStringExtra(EXTRA_TARGET_COMMENT_BODY);

		// Html.fromHtml lets the label string carry markup.
		mReportReasonLabelView.setText(Html.fromHtml(getString(jp.linebd.lbdmanga.R.string.comment_report_type_label)));

		// UNIFY_REPORT shows the quoted target comment and the description; INDIES_USER_REPORT
		// hides both and sets a different title.
		switch (reportType) {
			case UNIFY_REPORT:
				mHeaderCenterTextTitleView.setText(jp.linebd.lbdmanga.R.string.comment_report_title);
				mTargetCommentGroup.setVisibility(View.VISIBLE);
				mTargetCommentBodyView.setText(targetCommentBody);
				mDescriptionView.setVisibility(View.VISIBLE);
				break;
			case UserReportActivity.INDIES_USER_REPORT:
				mHeaderCenterTextTitleView.setText(jp.linebd.lbdmanga.R.string.user_report);
				mTargetCommentGroup.setVisibility(View.GONE);
				mDescriptionView.setVisibility(View.GONE);
				break;
		}
		mHeaderCenterTextTitleView.setVisibility(View.VISIBLE);

		// keep the parent from intercepting touches while the comment box is being touched
		mReportCommentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.report_comment) {
					view.getParent().requestDisallowInterceptTouchEvent(true);
					// ACTION_MASK strips the pointer-index bits so ACTION_UP matches exactly; on
					// release the parent may intercept again, and returning false leaves the
					// EditText's own touch handling intact.
					if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						view.getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});
		// Runs once here so the label, counter and button reflect the initial reason id before any
		// edit; no request is in flight yet, so progress is hidden.
		refreshSendState();
		hideProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case ACTIVITY_RESULT_BOOKMARK_REASONS:
				if (resultCode == RESULT_OK) {
					// The returned id replaces the current one, and the refresh updates the label,
					// the required-detail hint and the button.
					mReportReasonId = UserReportReasonListActivity.getReportReasonId(data);
					refreshSendState();
				}
				break;
		}
	}

	private void showProgress() {
		mProgressView.setVisibility(View.VISIBLE);
	}

	final void hideProgress() {
		mProgressView.setVisibility(View.GONE);
	}

	/**
	 * The counter shows the raw, untrimmed length against the maximum, so "  a" counts 3 while the
	 * send check sees 1.
	 */
	private void updateCommentLength(int length) {
		int commentLengthMax = getResources().getInteger(jp.linebd.lbdmanga.R.integer.comment_length_max);
		mReportCommentStatusView.setText(getString(jp.linebd.lbdmanga.R.string.comment_length, length, commentLengthMax));
	}

	@SuppressWarnings("deprecation")
	private void refreshSendState() {
		updateCommentLength(TextUtils.isEmpty(mReportCommentView.getText()) ? 0 : mReportCommentView.getText().length());

		int reasonLabelId = 0;
		boolean commentRequired = false;
		try {
			// Negative ids skip the lookup, leaving reasonLabelId at 0, which shows the prompt and
			// keeps send disabled.
			if (mReportReasonId >= 0) {
				switch (reportType) {
					case UNIFY_REPORT:
						// A null result and an IllegalArgumentException both leave reasonLabelId
						// at 0 and commentRequired false.
						CommentUserReportReason reason = CommentUserReportReason.valueOf(mReportReasonId);
						if (reason != null) {
							reasonLabelId = reason.getLabelResId();
							commentRequired = reason.isCommentRequired();
						}
						break;
					case INDIES_USER_REPORT:
						IndiesUserReportReason indiesReason = IndiesUserReportReason.valueOf(mReportReasonId);
						if (indiesReason != null) {
							reasonLabelId = indiesReason.getLabelResId();
							commentRequired = indiesReason.isCommentRequired();
						}
						break;
				}
			}
		} catch (IllegalArgumentException e) {
			// unknown reason id: treat it as not chosen yet
		}

		// reasonLabelId 0 stands for "no reason", shown as the choose prompt in the grey colour.
		mReportReasonView.setText(reasonLabelId != 0 ? reasonLabelId : jp.linebd.lbdmanga.R.string.choose_user_report_please);
		mReportReasonView.setTextColor(reasonLabelId != 0 ? getResources().getColor(jp.linebd.lbdmanga.R.color.title) : getResources().getColor(jp.linebd.lbdmanga.R.color.greyish_two));

		String comment = mReportCommentView.getText() != null ? mReportCommentView.getText().toString() : null;
		boolean isCommentEmpty = TextUtils.isEmpty(comment) || JapaneseUtils.trim(comment).length() == 0;
		// Send needs a known reason and, when that reason requires a detail, a comment that is not
		// blank after trimming; for example "   " trims to length 0 and disables it.
		boolean enabled = reasonLabelId != 0 && !(commentRequired && isCommentEmpty);
		mReportCommentLabelView.setText(Html.fromHtml(getString(commentRequired? jp.linebd.lbdmanga.R.string.user_report_detail_required : jp.linebd.lbdmanga.R.string.user_report_detail_optional)));

		// Only one of the two send buttons is visible, chosen by Utils.isTablet; its listener,
		// enabled state and colour are reset on every refresh.
		if (Utils.isTablet(this)) {
			mSendView.setVisibility(View.GONE);
			mTabletSendView.setVisibility(View.VISIBLE);
			mTabletSendView.setOnClickListener(sendClickListener);
			mTabletSendView.setEnabled(enabled);
			mTabletSendView.setBackgroundColor(enabled
				? getResources().getColor(jp.linebd.lbdmanga.R.color.yellow_btn_bg)
				: getResources().getColor(jp.linebd.lbdmanga.R.color.divider_detail));
		} else {
			mTabletSendView.setVisibility(View.GONE);
			mSendView.setVisibility(View.VISIBLE);
			mSendView.setOnClickListener(sendClickListener);
			mSendView.setEnabled(enabled);
			mSendView.setBackgroundColor(enabled
				? getResources().getColor(jp.linebd.lbdmanga.R.color.yellow_btn_bg)
				: getResources().getColor(jp.linebd.lbdmanga.R.color.divider_detail));

			mSendView.setBackgroundColor(enabled
				? getResources().getColor(jp.linebd.lbdmanga.R.color.yellow_btn_bg)
				: getResources().getColor(jp.linebd.lbdmanga.R.color.divider_detail));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the screen view each time the activity resumes, with an empty parameter map.
		LineAnalyticsUtil.trackScreenWithParams("report", new HashMap<String, String>());
	}

	@OnClick(R.id.report_reason_group)
	void selectReportReason() {
		// Opens the reason list that matches the report type, passing the current reason id; the
		// answer comes back through onActivityResult under the bookmark-reasons code.
		switch (reportType) {
			case UNIFY_REPORT:
				startActivityForResult(UserReportReasonListActivity.createCommentReportIntent(this, mReportReasonId), ACTIVITY_RESULT_BOOKMARK_REASONS);
				break;
			case INDIES_USER_REPORT:
				startActivityForResult(UserReportReasonListActivity.createIndiesReportIntent(this, mReportReasonId), ACTIVITY_RESULT_BOOKMARK_REASONS);
				break;
		}
	}

	/**
	 * Reached through the injector's text watcher, so every change to the comment box re-evaluates
	 * the send state.
	 */
	@OnTextChanged(R.id.report_comment)
	void onReportCommentChanged() {
		refreshSendState();
	}

}
