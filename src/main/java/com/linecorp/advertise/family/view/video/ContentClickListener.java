package com.linecorp.advertise.family.view.video;

/**
 * Clicks on the parts of a video ad card: the video, the fail view and the overlay's buttons.
 */
public interface ContentClickListener {

    void onVideoClick();

    void onFailClick();

    void onPlayClick();

    void onActionWhilePlayingClick();

    void onActionAtFinishClick();

    void onReplayClick();
}
