/*
 * Block panel inflated from ad_block_layout and hidden until shown. It first offers two choices,
 * hide this ad or hide the account; picking one swaps in a question that matches the choice, and
 * the confirm button reports that choice to the AdBlockListener. Cancel, close and confirm each
 * hide the panel and restore the first step.
 */
package com.linecorp.advertise.family.view.block;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.advertise.family.R;

/**
 * 連動ブロックを行うViewなので、通常はLineAdViewとセットでお使いください。
 */
public class LineAdBlockView extends RelativeLayout implements View.OnClickListener {

    private AdBlockListener blockListener;
    /**
     * Starts true, so a confirm with no earlier choice reports an account block.
     */
    private boolean hideAccount = true;

    private View closeButton;
    private View adLayout;
    private View askLayout;
    private TextView askText;

    public LineAdBlockView(Context context) {
        super(context);
        initViews();
    }

    public LineAdBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LineAdBlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, the layout is added under this view and the call returns this
        // view, so the findViewById calls search its children.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.ad_block_layout, this, true);
        closeButton = layout.findViewById(R.id.block_close);
        closeButton.setOnClickListener(this);

        adLayout = layout.findViewById(R.id.block_ad_layout);
        askLayout = layout.findViewById(R.id.block_ask_layout);
        askText = (TextView) layout.findViewById(R.id.block_ad_ask);
        configureButton(layout, R.id.block_hide_ad);
        configureButton(layout, R.id.block_hide_account);
        configureButton(layout, R.id.block_cancel);
        configureButton(layout, R.id.block_hide);
        // The panel starts hidden; showBlockOnClick in AdViewHelper makes it visible.
        setVisibility(GONE);
    }

    private void configureButton(ViewGroup layout, int viewId) {
        View view = layout.findViewById(viewId);
        view.setOnClickListener(this);
    }

    public void setLineAdBlockListener(AdBlockListener listener) {
        this.blockListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.block_hide_ad || id == R.id.block_hide_account) {
            // ブロック
            showAdContent(false);
            // The choice is kept between clicks so that the confirm button can report it later.
            hideAccount = id == R.id.block_hide_account;
            askText.setText(hideAccount ? R.string.block_account_ask : R.string.block_ad_ask);
        } else if (id == R.id.block_cancel) {
            // キャンセル
            hideBlock();
        } else if (id == R.id.block_hide) {
            // 非表示
            blockListener.onBlockChanged(hideAccount);
            // The listener is called before the panel resets and without a null check, so one must
            // be set before confirm is clicked.
            hideBlock();
        } else if (id == R.id.block_close) {
            hideBlock();
        }
    }

    private void hideBlock() {
        setVisibility(GONE);
        // Returns to the first step so the next showing starts with the choice again.
        showAdContent(true);
    }

    private void showAdContent(boolean show) {
        adLayout.setVisibility(show ? VISIBLE : GONE);
        askLayout.setVisibility(show ? GONE : VISIBLE);
    }
}
