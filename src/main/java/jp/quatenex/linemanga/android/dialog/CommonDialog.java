/*
 * Builds and shows a configurable dialog fragment with a title, subtitle, message, optional list
 * of strings, extra views and up to three buttons. DialogBuilder writes settings into the private
 * fields of a CommonDialog it creates up front. onCreateDialog later builds the window from the
 * cancelable and narrow flags, and onCreateView inflates the layout and applies the rest. Settings
 * therefore take effect only if made before those calls, apart from setMessageText, which writes
 * straight to the shown text view. Button clicks dismiss the fragment before calling their
 * listeners, and dismiss and onCancel forward to the optional dismiss and cancel callbacks.
 */
package jp.quatenex.linemanga.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.utils.Utils;

public class CommonDialog extends BaseDialogFragment implements DialogInterface.OnKeyListener, OnClickListener {
    @InjectView(R.id.cancel_btn)
    TextView mCancelBtn;
    @InjectView(R.id.cancel_btn_area)
    View mCancelBtnArea;
    @InjectView(R.id.ok_btn)
    TextView mOKBtn;
    @InjectView(R.id.center_btn)
    TextView mCenterBtn;
    @InjectView(R.id.text)
    public TextView mText;
    @InjectView(R.id.text_layout)
    View mTextLayout;
    @InjectView(R.id.button_layout)
    View mButtonLayout;
    @InjectView(R.id.list)
    ListView mListView;
    @InjectView(R.id.title)
    public TextView mTitle;
    @InjectView(R.id.subtitle)
    TextView mSubTitle;
    @InjectView(R.id.message_only)
    TextView mMessageOnly;
    @InjectView(R.id.extra_layout)
    LinearLayout mExtraLayout;
    @InjectView(R.id.base_text_layout)
    View mBaseTextLayout;
    @InjectView(R.id.divider)
    View mDivider;
    @InjectView(R.id.center_divider)
    View mCenterDivider;
    /**
     * Applied to the Dialog and to the fragment in onCreateDialog, and checked again in onKey;
     * only setNotCancelable turns it off.
     */
    private boolean isCancelable = true;
    /**
     * Set in onCreateDialog and null until then, so before the window exists isDialogShowing
     * returns false and dismiss passes null to the dismiss callback.
     */
    private Dialog dialog;
    private String cancelText;
    /**
     * Drawable resource placed at the start of the cancel button; values of zero or below leave
     * the button without an icon.
     */
    private int cancelIconRes;
    private String okText;
    private String centerText;
    private String messageText;
    /**
     * Zero keeps the layout's own text color; any other value is applied only when messageText is
     * non-empty.
     */
    private int messageColor;
    /**
     * Selects the standalone message view instead of the base text layout; setMessageOnlyText sets
     * it together with hideButtons.
     */
    private boolean isMessageOnly;
    private boolean hideOkButton;
    private boolean hideButtons;
    /**
     * In list mode the list view is shown, the button row is hidden and the title loses its top
     * padding.
     */
    public boolean isListMode;
    private List<String> listItems;
    private OnItemClickListener itemClickListener;
    private String titleText;
    private String subtitleText;
    private boolean isCenterTitle;
    private List<View> extraViews;
    private OnClickListener cancelListener;
    private OnClickListener okListener;
    private OnClickListener centerListener;
    /**
     * Set only on non-tablet devices, by useNarrowLayout; it shortens button heights and top
     * padding and picks the landscape window width.
     */
    private boolean isNarrowLayout;
    private OnDismissListener dismissCallback;
    private OnCancelListener cancelCallback;
    /**
     * Zero keeps the text area's height from the layout; any other value replaces the layout
     * height in pixels.
     */
    private int textLayoutHeight;
    /**
     * When non-null it replaces messageText in whichever message view is used, because it is
     * applied after the plain text.
     */
    private SpannableStringBuilder messageSpanned;

    /**
     * Reads the builder's settings and applies them to the injected views; text and icon settings
     * left empty keep the layout defaults. Order matters where a later step overrides an earlier
     * one: the spanned message replaces the plain one, and list mode hides the button row after
     * hideButtons has set it.
     */
    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(jp.linebd.lbdmanga.R.layout.common_dialog, container, false);
        ButterKnife.inject(this, v);
        if (!TextUtils.isEmpty(this.cancelText)) {
            this.mCancelBtn.setText(this.cancelText);
        }
        if (this.cancelIconRes > 0) {
            this.mCancelBtn.setCompoundDrawablesWithIntrinsicBounds(this.cancelIconRes, 0, 0, 0);
        }
        if (!TextUtils.isEmpty(this.okText)) {
            this.mOKBtn.setText(this.okText);
        }
        if (!TextUtils.isEmpty(this.centerText)) {
            this.mCenterBtn.setText(this.centerText);
        }
        if (this.isMessageOnly) {
            this.mBaseTextLayout.setVisibility(View.GONE);
            this.mMessageOnly.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(this.messageText)) {
                this.mMessageOnly.setText(this.messageText);
                if (this.messageColor != 0) {
                    this.mMessageOnly.setTextColor(this.messageColor);
                }
            }
            if (this.messageSpanned != null) {
                this.mMessageOnly.setText(this.messageSpanned);
            }
        } else {
            if (!TextUtils.isEmpty(this.messageText)) {
                this.mText.setText(this.messageText);
                if (this.messageColor != 0) {
                    this.mText.setTextColor(this.messageColor);
                }
            }
            if (this.messageSpanned != null) {
                this.mText.setText(this.messageSpanned);
            }
        }
        // Hiding OK also hides mDivider along with it.
        if (this.hideOkButton) {
            this.mOKBtn.setVisibility(View.GONE);
            this.mDivider.setVisibility(View.GONE);
        }
        if (this.textLayoutHeight != 0) {
            this.mTextLayout.getLayoutParams().height = this.textLayoutHeight;
        }
        // Dismisses first and then calls the cancel listener, so the listener runs after the
        // dismiss callback has already fired.
        this.mCancelBtnArea.setOnClickListener(new OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                CommonDialog.this.dismiss();
                if (CommonDialog.this.cancelListener != null) {
                    CommonDialog.this.cancelListener.onClick(view);
                }
            }
        });
        this.mOKBtn.setOnClickListener(new OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                CommonDialog.this.dismiss();
                if (CommonDialog.this.okListener != null) {
                    CommonDialog.this.okListener.onClick(view);
                }
            }
        });
        // The center button and its divider stay hidden unless a center listener is set, which is
        // why its click handler calls the listener without a null check.
        if (this.centerListener != null) {
            this.mCenterBtn.setVisibility(View.VISIBLE);
            this.mCenterDivider.setVisibility(View.VISIBLE);
            this.mCenterBtn.setOnClickListener(new OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    CommonDialog.this.dismiss();
                    CommonDialog.this.centerListener.onClick(view);
                }
            });
        }
        // List mode gives the title side padding only; otherwise the title also gets the message
        // top margin.
        if (!TextUtils.isEmpty(this.titleText)) {
            this.mTitle.setVisibility(View.VISIBLE);
            this.mTitle.setText(this.titleText);
            if (this.isListMode) {
                this.mTitle.setPadding(getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_dialog_text_margin_side), 0, getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_dialog_text_margin_side), 0);
            } else {
                this.mTitle.setPadding(getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_dialog_text_margin_side), getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_dialog_message_margin_top), getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.common_dialog_text_margin_side), 0);
            }
            if (this.isCenterTitle) {
                this.mTitle.setGravity(Gravity.CENTER);
            }
        }
        if (!TextUtils.isEmpty(this.subtitleText)) {
            this.mSubTitle.setVisibility(View.VISIBLE);
            this.mSubTitle.setText(this.subtitleText);
        }
        this.mButtonLayout.setVisibility(this.hideButtons ? 8 : 0);
        // Extra views are appended in the order addExtraView received them. When they are the only
        // content, with no title, subtitle, plain message or spanned message, the base text layout
        // is hidden so that only the extra views show.
        if (CollectionUtils.isEmpty(this.extraViews)) {
            this.mExtraLayout.setVisibility(View.GONE);
        } else {
            for (View child : this.extraViews) {
                this.mExtraLayout.addView(child);
            }
            this.mExtraLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(this.titleText) && TextUtils.isEmpty(this.subtitleText) && TextUtils.isEmpty(this.messageText) && this.messageSpanned == null) {
                this.mBaseTextLayout.setVisibility(View.GONE);
            }
        }
        // Needs listItems to be non-null, since the adapter reads its size. Item clicks call the
        // listener before dismissing, the reverse of the button order; without a listener a click
        // does nothing.
        if (this.isListMode) {
            this.mListView.setVisibility(View.VISIBLE);
            this.mButtonLayout.setVisibility(View.GONE);
            ListAdapter adapter = new ListAdapter(getContext(), this.listItems);
            if (this.itemClickListener != null) {
                this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override // android.widget.AdapterView.OnItemClickListener
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        CommonDialog.this.itemClickListener.onItemPicked(position);
                        CommonDialog.this.dismiss();
                    }
                });
            }
            this.mListView.setAdapter(adapter);
        }
        // Example: a base top padding of 40 px becomes 32 px in the narrow layout, and the side
        // and bottom padding are set to 0.
        if (this.isNarrowLayout) {
            int height = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.share_dialog_cancel_button_height_narrow);
            this.mCancelBtnArea.getLayoutParams().height = height;
            this.mCancelBtn.getLayoutParams().height = height;
            this.mCenterBtn.getLayoutParams().height = height;
            this.mOKBtn.getLayoutParams().height = height;
            this.mDivider.getLayoutParams().height = height;
            this.mCenterDivider.getLayoutParams().height = height;
            this.mBaseTextLayout.setPadding(0, (int) (this.mBaseTextLayout.getPaddingTop() * 0.8d), 0, 0);
        }
        return v;
    }

    /**
     * Builds the Dialog window itself and applies the cancelable flag to touches outside, to the
     * Dialog and to the fragment. It registers this fragment as the key listener for Back handling
     * and, on the main activity, locks the tabs temporarily. The window width comes from a
     * dimension: the landscape one in narrow mode, the regular one otherwise.
     */
    @Override // android.support.v4.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(jp.linebd.lbdmanga.R.layout.common_dialog, null, false);
        this.dialog = new Dialog(getActivity(), jp.linebd.lbdmanga.R.style.share_dialog_theme);
        this.dialog.requestWindowFeature(1);
        this.dialog.setContentView(v);
        this.dialog.setCanceledOnTouchOutside(this.isCancelable);
        this.dialog.setCancelable(this.isCancelable);
        // The fragment reapplies its own flag to the dialog once it is set up, so it gets the same.
        setCancelable(this.isCancelable);
        this.dialog.setOnKeyListener(this);
        if (getActivity() instanceof LineMangaMainActivity) {
            ((LineMangaMainActivity) getActivity()).lockTabsTemporarily();
        }
        if (this.dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = this.dialog.getWindow().getAttributes();
            if (this.isNarrowLayout) {
                lp.width = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.share_dialog_width_land);
            } else {
                lp.width = getResources().getDimensionPixelSize(jp.linebd.lbdmanga.R.dimen.share_dialog_width);
            }
            this.dialog.getWindow().setAttributes(lp);
        }
        return this.dialog;
    }

    /**
     * Updates the message after the views exist; it picks the same view as onCreateView based on
     * isMessageOnly. Before injection that view is null and the call does nothing, so the initial
     * text has to come from the builder.
     */
    public final void setMessageText(String message) {
        if (this.isMessageOnly) {
            if (this.mMessageOnly != null) {
                this.mMessageOnly.setText(message);
                return;
            }
            return;
        }
        if (this.mText != null) {
            this.mText.setText(message);
        }
    }

    /**
     * Adds the fragment only when no fragment with the same tag is already in the manager, so
     * repeated calls with one tag show one dialog. commitAllowingStateLoss lets the add go through
     * even after the activity has saved its state.
     */
    @Override // android.support.v4.app.DialogFragment
    public void show(FragmentManager manager, String tag) {
        if (manager == null) {
            return;
        }
        try {
            FragmentTransaction ft = manager.beginTransaction();
            Fragment prev = manager.findFragmentByTag(tag);
            if (prev != null) {
                return;
            }
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            // 表示に失敗しても無視する
        }
    }

    /**
     * Dismisses the fragment, then the Dialog it built, then reports to the dismiss callback with
     * that Dialog, which is null if onCreateDialog has not run.
     */
    @Override // android.support.v4.app.DialogFragment
    public void dismiss() {
        super.dismiss();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        if (this.dismissCallback != null) {
            this.dismissCallback.onDismiss(this.dialog);
        }
    }

    /**
     * Cancelling through the window, for example by touching outside a cancelable dialog, calls
     * the cancel callback first and then the dismiss callback.
     */
    @Override // android.support.v4.app.DialogFragment, android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (this.cancelCallback != null) this.cancelCallback.onCancel(dialog);
        if (this.dismissCallback != null) {
            this.dismissCallback.onDismiss(this.dialog);
        }
    }

    public final boolean isDialogShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    @Override // android.content.DialogInterface.OnKeyListener
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Dismisses a cancelable dialog when the Back key is released. Returning false still lets
        // the Dialog process the key.
        if (this.isCancelable && event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return false;
        }
        return false;
    }

    /**
     * Only the cancel area's id dismisses; clicks from any other view are ignored.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_btn_area) {
            dismiss();
        }
    }

    public interface OnItemClickListener {
        void onItemPicked(int position);
    }

    /**
     * Adapts a list of strings to the list view with one text row per string, recycling rows
     * through a ViewHolder.
     */
    public static class ListAdapter extends BaseAdapter {
        private Context context;
        private List<String> items = new ArrayList<>();
        private LayoutInflater inflater = null;

        public ListAdapter(Context c, List<String> strings) {
            this.context = c;
            this.items = strings;
            this.inflater = (LayoutInflater) c.getSystemService("layout_inflater");
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return this.items.size();
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return this.items.get(position);
        }

        /**
         * Uses the string's hash as the id, so equal strings share an id.
         */
        @Override // android.widget.Adapter
        public long getItemId(int position) {
            return this.items.get(position).hashCode();
        }

        /**
         * A new row is inflated and its TextView cached in the view's tag. A recycled row reuses
         * the cached TextView without another lookup, and only its text is replaced.
         */
        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.inflater.inflate(jp.linebd.lbdmanga.R.layout.common_dialog_list_item, parent, false);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(this.items.get(position));
            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }

    /**
     * Collects settings into the CommonDialog created along with the builder, then shows it.
     * Setters that check for a null dialog return the builder unchanged in that case; the others
     * write to the dialog directly.
     */
    public static class DialogBuilder {
        public CommonDialog dialog = new CommonDialog();
        private Context context;

        public DialogBuilder(Context c) {
            this.context = c;
        }

        public final DialogBuilder setCancelText(String text) {
            if (this.dialog == null) {
                return this;
            }
            this.dialog.cancelText = text;
            return this;
        }

        public final DialogBuilder setOkText(String text) {
            if (this.dialog == null) {
                return this;
            }
            this.dialog.okText = text;
            return this;
        }

        public final DialogBuilder setMessage(String text) { return setMessageText(text); }

        /**
         * Routes by the hideOkButton flag at the time of the call. To send the text to the cancel
         * button, call setSingleButton or hideOkButton first; otherwise it goes to OK.
         */
        public final DialogBuilder setPositiveText(String text) { return dialog.hideOkButton ? setCancelText(text) : setOkText(text); }

        /**
         * Routes like setPositiveText: to the cancel listener once OK is hidden, to the OK
         * listener otherwise.
         */
        public final DialogBuilder setPositiveListener(OnClickListener listener) { return dialog.hideOkButton ? setCancelListener(listener) : setOkListener(listener); }

        /**
         * Moves any OK text already set onto the cancel button and hides OK, so the one remaining
         * button keeps that label. It has to come after setOkText; OK text set later is never
         * shown because OK stays hidden.
         */
        public final DialogBuilder setSingleButton() { if (dialog.okText != null) dialog.cancelText = dialog.okText; return hideOkButton(); }

        public final CommonDialog show(FragmentManager manager, String tag) { return showWithTag(manager, tag); }

        public final DialogBuilder setMessageText(String text) {
            if (this.dialog == null) {
                return this;
            }
            this.dialog.messageText = text;
            return this;
        }

        public final DialogBuilder setMessageSpanned(SpannableStringBuilder span) {
            if (this.dialog == null) {
                return this;
            }
            this.dialog.messageSpanned = span;
            return this;
        }

        /**
         * Shows the text alone, because the button row is hidden in the same call.
         */
        public final DialogBuilder setMessageOnlyText(String text) {
            if (this.dialog == null) {
                return this;
            }
            this.dialog.messageText = text;
            this.dialog.isMessageOnly = true;
            this.dialog.hideButtons = true;
            return this;
        }

        public final DialogBuilder setCancelListener(OnClickListener listener) {
            if (this.dialog == null) {
                return this;
            }
            this.dialog.cancelListener = listener;
            return this;
        }

        public final DialogBuilder setOkListener(OnClickListener listener) {
            if (this.dialog == null) {
                return this;
            }
            this.dialog.okListener = listener;
            return this;
        }

        /**
         * Tablets keep the normal layout, and the flag becomes false there even if it was set
         * earlier.
         */
        public final DialogBuilder useNarrowLayout() {
            if (this.dialog == null) {
                return this;
            }
            this.dialog.isNarrowLayout = !Utils.isTablet(this.context);
            return this;
        }

        public final DialogBuilder setTitle(String title) {
            this.dialog.titleText = title;
            return this;
        }

        public final DialogBuilder setCenterTitle() {
            this.dialog.isCenterTitle = true;
            return this;
        }

        public final DialogBuilder hideOkButton() {
            this.dialog.hideOkButton = true;
            return this;
        }

        public final DialogBuilder hideButtons() {
            this.dialog.hideButtons = true;
            return this;
        }

        public final DialogBuilder setDismissListener(OnDismissListener listener) {
            this.dialog.dismissCallback = listener;
            return this;
        }

        public final DialogBuilder setCancelCallback(OnCancelListener listener) {
            this.dialog.cancelCallback = listener;
            return this;
        }

        /**
         * Turns on list mode, which hides the buttons whatever hideButtons says; the list passed
         * here must be non-null.
         */
        public final DialogBuilder setListItems(List<String> listItems, OnItemClickListener listener) {
            this.dialog.isListMode = true;
            this.dialog.listItems = listItems;
            this.dialog.itemClickListener = listener;
            return this;
        }

        public final DialogBuilder setNotCancelable() {
            this.dialog.isCancelable = false;
            return this;
        }

        /**
         * Wraps the view's click so that it dismisses the dialog and then calls the listener; with
         * a null listener the click does nothing. Any click listener already on the view is
         * replaced. Returns null instead of the builder when there is no dialog.
         */
        public final DialogBuilder addExtraView(View view, final OnClickListener listener) {
            if (this.dialog == null) {
                return null;
            }
            view.setOnClickListener(new OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    if (listener != null) {
                        DialogBuilder.this.dialog.dismiss();
                        listener.onClick(v);
                    }
                }
            });
            if (this.dialog.extraViews == null) {
                this.dialog.extraViews = new ArrayList<>();
            }
            this.dialog.extraViews.add(view);
            return this;
        }

        /**
         * Uses the fixed tag CommonDialog, so while one dialog shown this way is still added,
         * another call is skipped by show's tag check.
         */
        public final CommonDialog show(FragmentManager manager) {
            if (this.dialog == null) {
                return null;
            }
            this.dialog.show(manager, "CommonDialog");
            return this.dialog;
        }

        public final CommonDialog showWithTag(FragmentManager manager, String tag) {
            if (this.dialog == null) {
                return null;
            }
            this.dialog.show(manager, tag);
            return this.dialog;
        }

        /**
         * Replaces any fragment with the same tag instead of skipping, and puts the transaction on
         * the back stack so that Back pops the dialog. It commits through DialogFragment's
         * transaction overload, bypassing the tag check and exception handling in
         * CommonDialog.show.
         */
        public final CommonDialog showWithBackStack(FragmentManager manager, String tag) {
            if (this.dialog == null) {
                return this.dialog;
            }
            FragmentTransaction ft = manager.beginTransaction();
            Fragment prev = manager.findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            this.dialog.show(ft, tag);
            return this.dialog;
        }
    }
}
