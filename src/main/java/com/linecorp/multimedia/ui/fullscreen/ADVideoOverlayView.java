/*
 * Full-screen overlay that inflates a layout holding a replay button and a function button (with
 * an image and a text), and exposes setters for each button's click listener. The function button
 * sits a fixed spacing below the replay button only when both are visible. Every constructor runs
 * initView, so the child views and the spacing exist before any setter or
 * updateFunctionButtonMargin is called.
 */
package com.linecorp.multimedia.ui.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.multimedia.R;

public class ADVideoOverlayView extends RelativeLayout {

    private View replayButton;
    View functionButton;
    ImageView functionButtonImage;
    TextView functionButtonText;

    private int buttonSpacing;

    public ADVideoOverlayView(Context context) {
        super(context);
        initView(context);
    }

    public ADVideoOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ADVideoOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        this.setGravity(Gravity.CENTER);
        inflate(context, R.layout.ad_video_overlay_view, this);
        replayButton = findViewById(R.id.video_player_replay_btn);
        functionButton = findViewById(R.id.video_player_function_btn);
        functionButtonImage = (ImageView) findViewById(R.id.video_player_function_btn_img);
        functionButtonText = (TextView) findViewById(R.id.video_player_function_btn_text);
        // Pixel size read once here; updateFunctionButtonMargin reuses it as the function button's
        // top margin.
        buttonSpacing = getResources().getDimensionPixelSize(R.dimen.space_between_replay_and_action_button);
    }

    /**
     * 재생 리플레이 버튼 클릭이벤트 등록
     *
     * @param l
     */
    public void setReplayBtnClickListener(OnClickListener l) {
        replayButton.setOnClickListener(l);
    }

    /**
     * 광고 기능 버튼 클릭이벤트 등록
     *
     * @param l
     */
    public void setFunctionBtnClickListener(OnClickListener l) {
        functionButton.setOnClickListener(l);
    }

    /**
     * Call after both buttons' visibility is set, since the margin is chosen from their current
     * state. When the function button is hidden its params are left untouched; otherwise the top
     * margin becomes buttonSpacing if the replay button is visible, else 0.
     */
    final void updateFunctionButtonMargin() {
        if (functionButton.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) functionButton.getLayoutParams();
            if (replayButton.getVisibility() == View.VISIBLE) {
                lp.topMargin = buttonSpacing;
            } else {
                lp.topMargin = 0;
            }
        }
    }


}
