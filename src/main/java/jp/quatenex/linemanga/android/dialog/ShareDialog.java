/*
 * Presents a grid of up to four share targets plus a cancel button, and reports the chosen target
 * to a Listener. The caller sets useLineMethods and listener before the fragment is shown.
 * onCreateView hides every target, then shows only those whose names appear in one of two
 * string-array resources. onCreateDialog builds an untitled dialog whose width fits four grid
 * items and locks the main activity's tabs. Each click is forwarded to the listener and then
 * closes the dialog kept in the dialog field, and showOnce adds the fragment only when no fragment
 * with its tag is present.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;

public class ShareDialog extends BaseDialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener {

    /**
     * Callbacks for the four targets; a target's icon and its label both call the same method.
     */
    public interface Listener {
        void onTalkSelected();
        void onTimelineSelected();
        void onTwitterSelected();
        void onFacebookSelected();
    }

    /**
     * Chooses between the line_share_methods and share_methods arrays, so it must be set before
     * onCreateView.
     */
    public boolean useLineMethods;

    /**
     * May be null, in which case clicks only close the dialog.
     */
    public Listener listener;

    /**
     * Set in onCreateDialog and used by dismiss and onClick.
     */
    public Dialog dialog;

    public int shareMode;
    @InjectView(R.id.text_talk)
    TextView mTextTalk;
    @InjectView(R.id.text_timeline)
    TextView mTextTimeline;
    @InjectView(R.id.text_twitter)
    TextView mTextTwitter;
    @InjectView(R.id.text_facebook)
    TextView mTextFacebook;
    @InjectView(R.id.image_talk)
    ImageView mImageTalk;
    @InjectView(R.id.image_timeline)
    ImageView mImageTimeline;
    @InjectView(R.id.image_twitter)
    ImageView mImageTwitter;
    @InjectView(R.id.image_facebook)
    ImageView mImageFacebook;
    @InjectView(R.id.cancel_btn)
    TextView mCancelBtn;
    @InjectView(R.id.image_talk_layout)
    View mImageTalkLayout;
    @InjectView(R.id.image_timeline_layout)
    View mImageTimelineLayout;
    @InjectView(R.id.image_twitter_layout)
    View mImageTwitterLayout;
    @InjectView(R.id.image_facebook_layout)
    View mImageFacebookLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(jp.linebd.lbdmanga.R.layout.share_dialog, container, false);
        ButterKnife.inject(this, view);

        // Every target starts hidden so that only the targets listed in the resource array appear.
        mTextTalk.setVisibility(View.GONE);
        mTextTalk.setOnClickListener(this);

        mTextTimeline.setVisibility(View.GONE);
        mTextTimeline.setOnClickListener(this);

        mTextTwitter.setVisibility(View.GONE);
        mTextTwitter.setOnClickListener(this);

        mTextFacebook.setVisibility(View.GONE);
        mTextFacebook.setOnClickListener(this);

        mImageTalkLayout.setVisibility(View.GONE);
        mImageTalk.setVisibility(View.GONE);
        mImageTalk.setOnClickListener(this);

        mImageTimelineLayout.setVisibility(View.GONE);
        mImageTimeline.setVisibility(View.GONE);
        mImageTimeline.setOnClickListener(this);

        mImageTwitterLayout.setVisibility(View.GONE);
        mImageTwitter.setVisibility(View.GONE);
        mImageTwitter.setOnClickListener(this);

        mImageFacebookLayout.setVisibility(View.GONE);
        mImageFacebook.setVisibility(View.GONE);
        mImageFacebook.setOnClickListener(this);

        mCancelBtn.setOnClickListener(this);

        // For example, an array holding only the talk and twitter names shows those two targets
        // and leaves timeline and facebook hidden. Empty entries and unknown names are skipped.
        String[] methods = getResources().getStringArray(useLineMethods ? jp.linebd.lbdmanga.R.array.line_share_methods : jp.linebd.lbdmanga.R.array.share_methods);

        for (String method : methods) {
            if (!TextUtils.isEmpty(method)) {
                // Entries are compared with the localized string resources, so they must match
                // those strings exactly.
                if (method.equals(getString(jp.linebd.lbdmanga.R.string.line_talk))) {
                    mTextTalk.setVisibility(View.VISIBLE);
                    mImageTalk.setVisibility(View.VISIBLE);
                    mImageTalkLayout.setVisibility(View.VISIBLE);
                }
                if (method.equals(getString(jp.linebd.lbdmanga.R.string.line_timeline))) {
                    mTextTimeline.setVisibility(View.VISIBLE);
                    mImageTimeline.setVisibility(View.VISIBLE);
                    mImageTimelineLayout.setVisibility(View.VISIBLE);
                }
                if (method.equals(getString(jp.linebd.lbdmanga.R.string.twitter))) {
                    mTextTwitter.setVisibility(View.VISIBLE);
                    mImageTwitter.setVisibility(View.VISIBLE);
                    mImageTwitterLayout.setVisibility(View.VISIBLE);
                }
                if (method.equals(getString(jp.linebd.lbdmanga.R.string.facebook))) {
                    mTextFacebook.setVisibility(View.VISIBLE);
                    mImageFacebook.setVisibility(View.VISIBLE);
                    mImageFacebookLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = getActivity().getLayoutInflater().inflate(jp.linebd.lbdmanga.R.layout.share_dialog, null, false);
        dialog = new Dialog(getActivity(), jp.linebd.lbdmanga.R.style.share_dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
            // The width is the side padding twice, plus four icons, plus two margins per icon. For
            // example, padding 16 px, margin 8 px and icon 48 px give 32 + 192 + 64 = 288 px.
            int sharePadding = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.share_dialog_padding_side);
            int shareItemMargin = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.share_dialog_grid_item_margin);
            int shareItemSize = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.share_dialog_grid_item_icon_size);
            int shareIcon = shareItemSize * 4;
            int shareItemMarginAll = shareItemMargin * 2 * 4;
            p.width = sharePadding * 2 + shareIcon + shareItemMarginAll;
            dialog.getWindow().setAttributes(p);
        }
        dialog.setOnKeyListener(this);
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).lockTabsTemporarily();
        }

        return dialog;
    }

    /**
     * Returns quietly on null arguments or when a fragment tagged "ShareDialog" is already
     * present, so a later call is ignored once the first add has gone through.
     */
    public static void showOnce(FragmentManager fm, ShareDialog d) {
        if (fm == null || d == null) {
            return;
        }
        try {
            FragmentTransaction ft = fm.beginTransaction();
            String tag = "ShareDialog";
            Fragment prev = fm.findFragmentByTag(tag);
            if (prev != null) {
                return;
            }
            ft.add(d, tag);
            // commitAllowingStateLoss lets the add go through even after the host's state is
            // saved. Any exception from the transaction is swallowed, and the dialog then does not
            // appear.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    @Override
    public void dismiss() {
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        // Back on release goes through dismiss, and returning false lets the dialog also apply its
        // default back handling.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP && KeyEvent.KEYCODE_BACK == i) {
            dismiss();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // A target's icon and label share one branch, and unlisted ids fall straight through to
        // the final close.
        switch (v.getId()) {
            case R.id.image_talk:
            case R.id.text_talk:
                if (listener != null) {
                    listener.onTalkSelected();
                }
                break;
            case R.id.image_timeline:
            case R.id.text_timeline:
                if (listener != null) {
                    listener.onTimelineSelected();
                }
                break;
            case R.id.image_twitter:
            case R.id.text_twitter:
                if (listener != null) {
                    listener.onTwitterSelected();
                }
                break;
            case R.id.image_facebook:
            case R.id.text_facebook:
                if (listener != null) {
                    listener.onFacebookSelected();
                }
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
        }
        // Runs after every click, target or cancel, so the dialog closes once a target is picked.
        // For cancel this is a second dismiss, and any exception it throws is ignored.
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
}
