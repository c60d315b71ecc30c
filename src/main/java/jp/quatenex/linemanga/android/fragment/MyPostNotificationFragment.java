/*
 * Shows why a reported post was removed and lets the user delete it. The report id travels from
 * newInstance in the fragment arguments. onActivityCreated fetches the report detail and caches it
 * in userReport, so a rebuilt view redraws without a request. showReport fills in the reason and,
 * when the report allows a query form, an inquiry sentence whose middle part opens the contact
 * page in WebViewActivity. deletePost asks the server to delete the post for reportId and, on
 * success, notifies the CommentDeleteListener chosen in onAttach.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.WebViewActivity;
import jp.quatenex.linemanga.android.api.CommentUserReportApi;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.CustomSpannableManager;

public class MyPostNotificationFragment extends BaseFragment {

    @InjectView(R.id.delete_reason)
    TextView mDeleteReasonView;
    @InjectView(R.id.contact_link)
    TextView mContactLink;
    @InjectView(R.id.contact_link_layout)
    View mContactLayout;

    /**
     * Chosen in onAttach and called only after a successful delete.
     */
    private CommentDeleteListener deleteListener;
    /**
     * Read from the arguments only when the report detail is fetched, and sent by deletePost.
     */
    private String reportId;

    public interface CommentDeleteListener {
        void onCommentDeleted();
    }

    /**
     * The report id is stored under key_report_id, which onActivityCreated reads back.
     */
    public static MyPostNotificationFragment newInstance(String reportId) {
        Bundle bundle = new Bundle();
        bundle.putString("key_report_id", reportId);
        MyPostNotificationFragment fragment = new MyPostNotificationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private CommentUserReportApi.CommentDetailResponse.Result.UserReport userReport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(jp.linebd.lbdmanga.R.layout.my_post_notification_fragment, container, false);
        ButterKnife.inject(this, root);

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The target fragment is checked first, then the parent fragment, then the activity, and
        // the first that implements the interface wins; if none does, attaching fails with
        // ClassCastException, so every host must provide the listener.
        if (getTargetFragment() != null && getTargetFragment() instanceof CommentDeleteListener) {
            this.deleteListener = (CommentDeleteListener) getTargetFragment();
        } else if (getParentFragment() != null && getParentFragment() instanceof CommentDeleteListener) {
            this.deleteListener = (CommentDeleteListener) getParentFragment();
        } else if (activity instanceof CommentDeleteListener) {
            this.deleteListener = (CommentDeleteListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement CommentDeleteListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A report cached from an earlier view is redrawn without a new request.
        if (userReport != null) {
            showReport();
        } else {
            reportId = getArguments().getString("key_report_id");
            commentUserReportApi.getCommentDetail(reportId).enqueue(
                    new ApiCallback<CommentUserReportApi.CommentDetailResponse>() {
                        @Override
                        public void success(CommentUserReportApi.CommentDetailResponse commentDetailResponse) {
                            super.success(commentDetailResponse);
                            userReport = commentDetailResponse.getResult().getUserReport();
                            // A fragment detached before the answer shows it once it is attached again.
                            if (isAdded()) {
                                showReport();
                            }
                        }

                        @Override
                        public void failure(ApiResponse commentDetailResponse) {
                            // A failed fetch leaves userReport null, so no report is shown and a
                            // later rebuild fetches again.
                            super.failure(commentDetailResponse);
                        }
                    });
        }
    }

    private CommentUserReportApi commentUserReportApi = LineManga.createApi(CommentUserReportApi.class);

    /**
     * Returns early until the report has arrived.
     */
    private void showReport() {
        if (userReport == null) {
            return;
        }
        mDeleteReasonView.setText(userReport.getReportReason());
        // When the query form applies, the contact text is built from three strings, and only the
        // middle one is clickable.
        if (userReport.isQueryForm()) {
            mContactLayout.setVisibility(View.VISIBLE);
            CustomSpannableManager manager = new CustomSpannableManager();
            manager.appendText(getString(jp.linebd.lbdmanga.R.string.post_delete_inquiry_1));
            manager.appendClickableText(getString(jp.linebd.lbdmanga.R.string.post_delete_inquiry_2),
                    Color.parseColor("#a0a0a0"),
                    new CustomSpannableManager.ClickListener() {
                        @Override
                        public void onClick2() {
                            Intent intent = WebViewActivity.createIntent(getActivity(),
                                    getString(jp.linebd.lbdmanga.R.string.line_cs_form_tittle),
                                    AppConfig.getContactUrl());
                            startActivity(intent);
                        }
                    });
            manager.appendText(getString(jp.linebd.lbdmanga.R.string.post_delete_inquiry_3));
            // LinkMovementMethod is needed for the clickable span to receive touches in the
            // TextView.
            mContactLink.setMovementMethod(LinkMovementMethod.getInstance());
            mContactLink.setText(manager.text);
        } else {
            mContactLayout.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.delete_button)
    public void deletePost() {
        // The delete goes out once per debounced click; nothing in the view changes here, and only
        // a success reaches the listener.
        commentUserReportApi.deleteComment(reportId).enqueue(
                new DefaultErrorApiCallback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse response) {
                        super.success(response);
                        deleteListener.onCommentDeleted();
                    }

                    @Override
                    public void failure(ApiResponse response) {
                        super.failure(response);
                    }
                });
    }
}
