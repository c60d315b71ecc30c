package com.linecorp.advertise.family.view.video;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.advertise.family.R;
import com.linecorp.multimedia.ui.LineVideoView;

/**
 * {@link VideoContentView} 의 재생 상태별 오버레이를 관리하는 클래스
 */
/* default */class VideoContentOverlay implements View.OnClickListener {

    /** video content player view */
    private LineVideoView playerView;

    /** 오버레이 버튼 클릭 콜백 인터페이스 */
    ContentClickListener listener;

    /** 오버레이 레이어 */
    private View overlayView;

    /** 로딩 뷰 */
    /** package private */View loadingView;

    /** 그라데이션 배경 쉐도우 뷰 */
    /** package private */View shadowView;

    /** 재생 버튼 */
    /** package private */ImageView playButton;

    /** 재생 중 액션 버튼 */
    /** package private */TextView actionButton;

    /** 이퀄라이즈 표시 */
    /** package private */ImageView equalizerIcon;

    /** 재생 종료 시 보여줄 뷰 */
    /** package private */View finishLayout;

    /** 재생 종료 후 다시 재생 버튼 */
    /** package private */View replayButton;

    /** 재생 종료 후 액션 버튼 */
    /** package private */TextView finishActionButton;

    /** 버튼 타이틀 */
    /** package private */String title;

    /** 이퀄라이즈 애니메이션 */
    /** package private */AnimationDrawable equalizerAnimation;

    /**
     * 생성자
     *
     * @param root content layout 의 root view
     * @param player the player view
     */
    /* default */VideoContentOverlay(View root, LineVideoView player) {
        this.playerView = player;
        // Clicks are ignored until VideoContentView.setOnContentViewClickListener assigns a
        // listener.
        this.listener = null;

        // Every id must exist under root. findViewById returns null for a missing id, and later
        // calls on that view then throw.
        overlayView = root.findViewById(R.id.video_ad_content_overlay_view);
        loadingView = root.findViewById(R.id.video_ad_content_video_loading_view);
        shadowView = root.findViewById(R.id.video_ad_content_shadow_layout);
        playButton = (ImageView) root.findViewById(R.id.video_ad_content_play_button);
        actionButton = (TextView) root.findViewById(R.id.video_ad_content_action_while_playing_button);
        equalizerIcon = (ImageView) root.findViewById(R.id.video_ad_content_equalizer_icon);
        finishLayout = root.findViewById(R.id.video_ad_content_finish_layout);
        replayButton = root.findViewById(R.id.video_ad_content_replay_button);
        finishActionButton = (TextView) root.findViewById(R.id.video_ad_content_action_at_finish_page_button);

        // The equalizer icon's drawable must be an AnimationDrawable. Any other type throws
        // ClassCastException here.
        equalizerAnimation = (AnimationDrawable) equalizerIcon.getDrawable();

        // NOTE: max size 는 단말 사이즈를 기준으로 설정
        int deviceMinwidth = Math.min(root.getContext().getResources().getDisplayMetrics().widthPixels,
                root.getContext().getResources().getDisplayMetrics().heightPixels);
        // The button is capped at half the shorter screen side, so the limit is the same in
        // portrait and landscape. For example, a 1080x1920 display gives 540 px.
        actionButton.setMaxWidth(deviceMinwidth / 2);

        // Only these four buttons are clickable here. The finish layout and shadow take no clicks.
        playButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        finishActionButton.setOnClickListener(this);
    }

    /**
     * 오버레이 레이어 표시 여부를 설정한다.
     *
     * @param visibility 오버레이의 표시 여부
     */
    final void setOverlayVisibility(int visibility) {
        // Only the outer layer changes. The inner views keep the visibility set by
        // updatePlaybackState.
        overlayView.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.video_ad_content_play_button) {
            listener.onPlayClick();
        } else if (id == R.id.video_ad_content_action_while_playing_button) {
            listener.onActionWhilePlayingClick();
        } else if (id == R.id.video_ad_content_action_at_finish_page_button) {
            listener.onActionAtFinishClick();
        } else if (id == R.id.video_ad_content_replay_button) {
            listener.onReplayClick();
        }
    }
}
