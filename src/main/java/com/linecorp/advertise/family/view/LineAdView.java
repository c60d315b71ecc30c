/*
 * Container that shows one ad as either an image child view or a video child view, chosen from the
 * content in setAdContent. Calls to resume, pause, the listener setters and releaseVideo are
 * passed to whichever child exists, so they do nothing until content has been set.
 */
package com.linecorp.advertise.family.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.linecorp.advertise.family.api.OnAdResultListener;
import com.linecorp.advertise.family.api.OnVideoFullScreenListener;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.util.NoOpHooks;
import com.linecorp.advertise.family.view.image.LineImageAdView;
import com.linecorp.advertise.family.view.video.LineVideoAdView;

/**
 * ネイティブ広告などのViewをセットする。LineAdViewにセットする広告コンテンツはLineAdvertiseContentです。
 */
public class LineAdView extends RelativeLayout {
    private LineAdvertiseContent adContent;
    private LineVideoAdView videoAdView;
    private LineImageAdView imageAdView;

    public LineAdView(Context context) {
        super(context);
    }

    public LineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdContent(LineAdvertiseContent content) {
        this.adContent = content;
        // Old children and references are dropped first so a reused view never keeps the previous
        // ad's child.
        removeAllViews();
        NoOpHooks.noOpStart();
        imageAdView = null;
        videoAdView = null;

        // The image wins when both an image URL and a VAST ad are present. With neither, the view
        // stays empty and resume does nothing.
        if (adContent.advertiseContent.image.url != null) {
            // ImageAdViewの場合
            imageAdView = new LineImageAdView(getContext());
            imageAdView.setAdContent(adContent);
            addAdView(imageAdView);
        } else if (adContent.advertiseContent.video.vastAd != null) {
            // VideoAdViewの場合
            videoAdView = new LineVideoAdView(getContext());
            videoAdView.setAdContent(adContent);
            addAdView(videoAdView);
        }

        // Starts image loading or video playback straight away.
        resume();
    }

    // LineAdViewにAdVideoViewやAdImageViewを追加する。
    private void addAdView(Object view) {
        // The child fills the width, wraps its height and is centred; any other type is ignored.
        if (view instanceof LineImageAdView || view instanceof LineVideoAdView) {
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
            addView((RelativeLayout) view, params);
        }
    }

    /**
     * The listener is passed to the current child only and is not stored here, so it must be set
     * after setAdContent and again after each new content.
     */
    public void setOnAdResultListener(OnAdResultListener listener) {
        if (imageAdView != null) {
            imageAdView.setOnAdResultListener(listener);
        } else if (videoAdView != null) {
            videoAdView.setOnAdResultListener(listener);
        }
    }

    public void setOnVideoFullScreenListener(OnVideoFullScreenListener listener) {
        if (videoAdView != null) {
            videoAdView.setOnVideoFullScreenListener(listener);
        }
    }

    public final void resume() {
        if (imageAdView != null) {
            imageAdView.load();
        } else if (videoAdView != null) {
            videoAdView.startOrResume();
        }
    }

    public final void pause() {
        if (imageAdView != null) {
            // Pausing an image ad releases it, and resume loads it again.
            imageAdView.release();
        } else if (videoAdView != null) {
            videoAdView.onPause();
        }
    }

    /**
     * Image ads return early. For video, listeners are detached before the player and loader are
     * stopped, and then the full-screen receiver and progress timer are cleared.
     */
    public final void releaseVideo() {
        if (imageAdView != null) {
            return;
        }
        if (videoAdView != null) {
            LineVideoAdView videoView = videoAdView;
            videoView.setOnVideoFullScreenListener(null);
            videoView.videoView.setOnPauseListener(null);
            videoView.videoLoader.setVisibilityListener(null, 0);
            videoView.videoView.stop();
            videoView.videoLoader.stop();
            videoView.videoLoader.setViewStateListener(null);
            videoView.unregisterFullScreenReceiver();
            videoView.stopProgressTimer();
        }
    }
}
