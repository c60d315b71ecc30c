/*
 * Binds the report screen's views to the activity's fields through a finder and source, and wires
 * the comment box's text changes and the reason row's clicks to activity methods. Every lookup
 * goes through findRequiredView, so a missing id stops injection with the quoted field or method
 * description. inject must run after the layout is set, because it looks views up by id; reset
 * clears the fields again.
 */
package jp.quatenex.linemanga.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class UserReportActivity$$ViewInjector<T extends UserReportActivity> implements ButterKnife.Injector<T> {

    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // This local holds a view that is both stored in a field and given a listener, so each
        // such view is looked up only once.
        View view;
        target.mProgressView = finder.findRequiredView(source, R.id.progress, "field 'mProgressView'");
        target.mHeaderCenterTextTitleView = finder.castView(finder.findRequiredView(source, R.id.header_center_text_title, "field 'mHeaderCenterTextTitleView'"), R.id.header_center_text_title, "field 'mHeaderCenterTextTitleView'");
        target.mTargetCommentGroup = finder.findRequiredView(source, R.id.target_comment_group, "field 'mTargetCommentGroup'");
        target.mTargetCommentBodyView = finder.castView(finder.findRequiredView(source, R.id.target_comment_body, "field 'mTargetCommentBodyView'"), R.id.target_comment_body, "field 'mTargetCommentBodyView'");
        target.mReportReasonLabelView = finder.castView(finder.findRequiredView(source, R.id.report_reason_label, "field 'mReportReasonLabelView'"), R.id.report_reason_label, "field 'mReportReasonLabelView'");
        target.mReportReasonView = finder.castView(finder.findRequiredView(source, R.id.report_reason, "field 'mReportReasonView'"), R.id.report_reason, "field 'mReportReasonView'");
        target.mReportCommentLabelView = finder.castView(finder.findRequiredView(source, R.id.report_comment_label, "field 'mReportCommentLabelView'"), R.id.report_comment_label, "field 'mReportCommentLabelView'");
        // The description names both the field and the method because this one view serves both,
        // so a failed lookup reports both bindings.
        view = finder.findRequiredView(source, R.id.report_comment, "field 'mReportCommentView' and method 'onReportCommentChanged'");
        target.mReportCommentView = finder.castView(view, R.id.report_comment, "field 'mReportCommentView'");
        ((TextView) view).addTextChangedListener(new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }
          // Only onTextChanged forwards, so every keystroke, paste or programmatic setText re-runs
          // the activity's send-state refresh.
          @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            target.onReportCommentChanged();
          }
          @Override public void afterTextChanged(Editable s) {
          }
        });
        target.mReportCommentStatusView = finder.castView(finder.findRequiredView(source, R.id.report_comment_status, "field 'mReportCommentStatusView'"), R.id.report_comment_status, "field 'mReportCommentStatusView'");
        target.mDescriptionView = finder.findRequiredView(source, R.id.description, "field 'mDescriptionView'");
        target.mSendView = finder.findRequiredView(source, R.id.send, "field 'mSendView'");
        target.mTabletSendView = finder.findRequiredView(source, R.id.send_tablet, "field 'mTabletSendView'");
        // The reason group is not kept in a field; it only receives the click listener.
        view = finder.findRequiredView(source, R.id.report_reason_group, "method 'selectReportReason'");
        // DebouncingOnClickListener drops clicks that follow too quickly after the previous one,
        // so a double tap starts the reason picker once.
        view.setOnClickListener(new DebouncingOnClickListener() {
          @Override public void doClick(View p0) {
            target.selectReportReason();
          }
        });
    }

    /**
     * Nulls exactly the twelve fields that inject assigns; the text watcher and click listener
     * stay attached to their views.
     */
    @Override public void reset(T target) {
        target.mProgressView = null;
        target.mHeaderCenterTextTitleView = null;
        target.mTargetCommentGroup = null;
        target.mTargetCommentBodyView = null;
        target.mReportReasonLabelView = null;
        target.mReportReasonView = null;
        target.mReportCommentLabelView = null;
        target.mReportCommentView = null;
        target.mReportCommentStatusView = null;
        target.mDescriptionView = null;
        target.mSendView = null;
        target.mTabletSendView = null;
    }
}
