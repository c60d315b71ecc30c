/*
 * Shows one Notice as a centered modal dialog with an optional thumbnail, title and description.
 * It also shows either a confirm/cancel pair, when the notice has a URI, or a single button when
 * it does not. onCreateView reads the notice from the "notice" argument, fills the injected views
 * and picks the button layout. The click handlers then read that same field. Confirm opens the URI
 * in the app or in an external browser and logs an impression and a click. Both close buttons
 * dismiss and log a click whose target tells which layout was shown.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.data.Notice;
import jp.quatenex.linemanga.android.dialog.BaseDialogFragment;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.PicassoLoadingViewHoldCallback;
import jp.quatenex.linemanga.android.utils.Utils;

public class NoticeDialogFragment extends BaseDialogFragment {

    /**
     * Null until onCreateView finds a Notice under the "notice" argument key, so both click
     * handlers check it before use.
     */
    private Notice notice;

    @InjectView(R.id.thumbnail)
    protected ImageView mThumbnail;
    @InjectView(R.id.title)
    protected TextView mTitle;
    @InjectView(R.id.description)
    protected TextView mDescription;
    @InjectView(R.id.thumbnail_progress)
    protected View mThumbnailProgress;
    @InjectView(R.id.double_btn_layout)
    protected LinearLayout mDoubleBtnLayout;
    @InjectView(R.id.single_btn_layout)
    protected LinearLayout mSingleBtnLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // This inflated view is not injected, so the fields are bound only from the view built in
        // onCreateView.
        final View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.notice_dialog_fragment, null, false);

        Dialog dialog = new Dialog(getActivity(), jp.linebd.lbdmanga.R.style.modal_dialog_theme);
        dialog.setTitle(null);
        dialog.setContentView(view);
        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.notice_dialog_fragment, container, false);
        ButterKnife.inject(this, view);

        Bundle bundle = getArguments();
        // The instanceof test is false for a missing argument or a value of another type, so
        // either case leaves notice null.
        if (bundle != null && bundle.getSerializable("notice") instanceof Notice) {
            notice = (Notice) bundle.getSerializable("notice");
        }
        if (notice == null) {
            // The dialog is dismissed when there is no notice, but the unfilled view is still
            // returned.
            dismiss();
        } else {
            // With no thumbnail URL, nothing is loaded, and the image and progress views keep
            // their layout defaults.
            if (!TextUtils.isEmpty(notice.getThumbnail())) {
                LineManga.getPicasso().load(notice.getThumbnail())
                    .into(mThumbnail, new PicassoLoadingViewHoldCallback(mThumbnailProgress));
            }
            if (TextUtils.isEmpty(notice.getTitle())) {
                mTitle.setVisibility(View.GONE);
            } else {
                mTitle.setVisibility(View.VISIBLE);
                mTitle.setText(notice.getTitle());
            }
            if (TextUtils.isEmpty(notice.getDescription())) {
                mDescription.setVisibility(View.GONE);
            } else {
                mDescription.setVisibility(View.VISIBLE);
                mDescription.setText(notice.getDescription());
            }
            // An empty URI means there is nothing to open, so only the single button, which is
            // wired to onCancelBtnClick, is offered.
            if (TextUtils.isEmpty(notice.getUri())) {
                mDoubleBtnLayout.setVisibility(View.GONE);
                mSingleBtnLayout.setVisibility(View.VISIBLE);
            } else {
                mDoubleBtnLayout.setVisibility(View.VISIBLE);
                mSingleBtnLayout.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LineAnalyticsUtil.trackScreen("popup_osirase");
    }

    @OnClick(R.id.confirm_btn)
    protected void onConfirmBtnClick() {
        // Becomes the click target in the tracking data: the URI's host for in-app links, or "web"
        // for external links.
        String target = "";
        if (notice != null && !TextUtils.isEmpty(notice.getUri())) {
            // Compares against the app's string resource named scheme to choose in-app navigation
            // over the browser.
            if (notice.getUri().startsWith(getActivity().getString(jp.linebd.lbdmanga.R.string.scheme))) {
                Utils.openUrl(getActivity(), notice.getUri());
                target = notice.getUri();
                try {
                    // If parsing throws, target keeps the full URI set just above.
                    target = Uri.parse(notice.getUri()).getHost();
                } catch (Exception ignore) {}
            } else {
                Utils.openExternalBrowser(getActivity(), notice.getUri());
                target = "web";
            }
            // Dismissing first does not clear the notice field, so the tracking below can still
            // read its id and URI.
            dismiss();
            LineAnalyticsUtil.ParamBuilder builder1 = new LineAnalyticsUtil.ParamBuilder();
            builder1.setScreen("popup_osirase").setMenu("popup_osirase_button").put("notice_id", notice.getId());
            LineAnalyticsUtil.trackImpression(builder1.params);

            LineAnalyticsUtil.ParamBuilder builder2 = new LineAnalyticsUtil.ParamBuilder();
            builder2.setScreen("popup_osirase").setMenu("popup_osirase_button").put("notice_id", notice.getId())
                    .setUri(notice.getUri()).setClickTarget(target);
            LineAnalyticsUtil.trackClick(builder2.params);
        } else {
            dismiss();
        }
    }

    /**
     * Dismisses first and then logs an impression and a click when a notice exists. The click
     * target is "close" when the notice has a URI, which means the pair's cancel button was used.
     * Otherwise it is "ok", which means the single button was used.
     */
    @OnClick({R.id.cancel_btn, R.id.single_btn})
    protected void onCancelBtnClick() {
        dismiss();
        if (notice == null) {
            return;
        }
        LineAnalyticsUtil.ParamBuilder builder1 = new LineAnalyticsUtil.ParamBuilder();
        builder1.setScreen("popup_osirase").setMenu("popup_osirase_button").put("notice_id", notice.getId());
        LineAnalyticsUtil.trackImpression(builder1.params);

        LineAnalyticsUtil.ParamBuilder builder2 = new LineAnalyticsUtil.ParamBuilder();
        builder2.setScreen("popup_osirase").setMenu("popup_osirase_button").put("notice_id", notice.getId());
        if (!TextUtils.isEmpty(notice.getUri())) {
            builder2.setUri(notice.getUri()).setClickTarget("close");
        } else {
            builder2.setClickTarget("ok");
        }
        LineAnalyticsUtil.trackClick(builder2.params);
    }
}
