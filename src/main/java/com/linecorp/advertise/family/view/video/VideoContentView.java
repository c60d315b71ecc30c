/*
 * Inline video ad content view that inflates one layout holding the video view, a thumbnail,
 * loading and failure views and a VideoContentOverlay, then shows or hides them by state.
 * applyContentState handles the content level (data loading, load failure, ready with thumbnail,
 * resume). updatePlaybackState drives the overlay controls for each player state, and it does so
 * by posting to the Handler given at construction. Clicks on the video and failure views, and on
 * the overlay buttons, all go to the one ContentClickListener set through
 * setOnContentViewClickListener. onMeasure resizes the view from the ad size whenever the measured
 * width changes.
 */
package com.linecorp.advertise.family.view.video;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.linecorp.advertise.family.R;
import com.linecorp.advertise.family.view.AdViewHelper;
import com.linecorp.advertise.family.view.ImageLoadAdapter;
import com.linecorp.advertise.family.view.model.LoadState;
import com.linecorp.multimedia.ui.LineVideoView;

import jp.quatenex.toybox.drawablefactory.BitmapCache;
import jp.quatenex.toybox.drawablefactory.DImageView;
import jp.quatenex.toybox.drawablefactory.FactoryDrawable;

public class VideoContentView extends LinearLayout implements View.OnClickListener {

    Context context;

    /** 영상 본체 보여주는 뷰 */
    private LineVideoView videoView;

    /** 썸네일 보여주는 뷰 */
    private DImageView thumbnailView;

    /** content 의 상태를 보여주는 오버레이 뷰들 */
    private VideoContentOverlay overlay;

    /** 데이터 로딩 중 로딩 앰블럼 */
    private View loadingView;

    /** 데이터 로딩 실패 표시 뷰 */
    private View failView;

    /** video url data 혹은 썸네일 로딩 실패에 대한 클릭 액션을 등록하기 위한 인터페이스 */
    private ContentClickListener contentClickListener;

    /** 최상위 view 의 측정된 너비값(onMeasure 에서 측정됨) */
    private int lastMeasuredWidth;

    /** 광고 영역의 너비와 높이 */
    int adWidth;
    /**
     * Ad size that onMeasure passes, together with the measured width, to AdViewHelper.resizeView.
     */
    int adHeight;

    /**
     * Handler that every playback-state update is posted to, so those view changes run on its
     * looper's thread in the order they were requested.
     */
    private Handler handler;

    public VideoContentView(Context context, Handler handler) {
        super(context);
        this.context = context;
        this.handler = handler;

        // Inflated with a null parent, so the layout params of the layout's root are not applied;
        // the tree is then added as this layout's child.
        View view = LayoutInflater.from(this.context).inflate(R.layout.video_ad_content_layout, null);
        addView(view);

        loadingView = view.findViewById(R.id.video_ad_content_loading_view);
        failView = view.findViewById(R.id.video_ad_content_fail_view);
        thumbnailView = (DImageView) view.findViewById(R.id.video_ad_content_thumbnail_view);
        thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
        videoView = (LineVideoView)view.findViewById(R.id.video_ad_content_video_view);
        // The overlay looks up its own views by id in the same inflated tree and reads the
        // equalizer icon's drawable as an AnimationDrawable, so the layout must provide those
        // views.
        overlay = new VideoContentOverlay(view, videoView);

        videoView.setVisibility(VISIBLE);
        // Setting the listener makes the video view clickable here, but applyContentState turns
        // clicks off again except in COMPLETE and RESUME.
        videoView.setOnClickListener(this);
        failView.setOnClickListener(this);
    }

    /**
     * 클릭 이벤트에 대한 콜백을 등록한다.
     *
     * @param listener the listener
     */
    public void setOnContentViewClickListener(ContentClickListener listener) {
        this.contentClickListener = listener;
        // The overlay gets the same listener, so one callback object handles the play, replay and
        // action buttons as well as video and failure clicks.
        this.overlay.listener = listener;
    }

    /**
     * 컨텐츠 상태를 설정한다.
     *
     * @param state the content state
     * @param thumbnailUrl the thumbnail url
     * @param bitmapCache 썸네일 로딩을 위한 bitmap cache
     * @param callback the thumbnail load callback
     */
    public final void applyContentState(ContentLoadState state, String thumbnailUrl, BitmapCache bitmapCache, final ThumbnailCallback callback) {
        // Everything is hidden and the video made unclickable first, so each case only switches on
        // what it shows. For example, going from DATA_LOADING to RESUME hides the loading view and
        // shows the overlay.
        loadingView.setVisibility(GONE);
        failView.setVisibility(GONE);
        overlay.setOverlayVisibility(GONE);
        videoView.setClickable(false);

        switch (state) {
            case DATA_LOADING:
                loadingView.setVisibility(VISIBLE);
                break;
            case DATA_LOADING_FAIL:
                failView.setVisibility(VISIBLE);
                break;
            case COMPLETE:
                overlay.setOverlayVisibility(VISIBLE);
                // Only COMPLETE loads the thumbnail; RESUME keeps whatever drawable the thumbnail
                // view already holds.
                loadThumbnail(thumbnailUrl, bitmapCache, callback);
                videoView.setClickable(true);
                break;
            case RESUME:
                overlay.setOverlayVisibility(VISIBLE);
                videoView.setClickable(true);
                break;
        }
    }

    /**
     * 썸네일을 로딩한다.
     *
     * @param bmpCache bitmap cache
     * @param callback the thumbnail load callback
     */
    private void loadThumbnail(String url, BitmapCache bmpCache, final ThumbnailCallback callback) {
        // An empty url or a null cache returns without touching the thumbnail view, and neither
        // onLoaded nor onFailed is called.
        if (TextUtils.isEmpty(url) || bmpCache == null) {
            return;
        }

        // The cache hands back a drawable at once and reports the outcome later through the
        // adapter; a null callback simply drops that outcome.
        FactoryDrawable drawable = bmpCache.createDrawable(context, url, new ImageLoadAdapter() {
            @Override
            public final void onFinished(BitmapCache cache, boolean isSync) {
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public final void onFailed(BitmapCache cache, FactoryDrawable drawable, Exception error) {
                if (callback != null) {
                    callback.onFailed();
                }
            }
        });

        thumbnailView.setImageDrawable(drawable);
    }

    /**
     * thumbnail 로딩 콜백 인터페이스
     */
    public interface ThumbnailCallback {
        void onLoaded();
        void onFailed();
    }

    /**
     * 재생 상태를 설정한다.
     *
     * @param playbackState media play state
     * @param loadState load state
     * @param title button title
     * @param iconResId button drawable resource id
     */
    public final void updatePlaybackState(final PlaybackState playbackState, final LoadState loadState,
            final String title, final int iconResId) {
        // The arguments are captured as finals and applied inside a posted runnable, so callers on
        // any thread only queue the change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                overlay.title = title;

                // With an empty or null title, the buttons keep their earlier text and icon, and
                // both action buttons stay hidden in every state.
                boolean hasTitle = !TextUtils.isEmpty(overlay.title);
                if (hasTitle) {
                    overlay.actionButton.setText(overlay.title);
                    overlay.finishActionButton.setText(overlay.title);
                    // The icon id is kept as the finish button's tag and also drawn as its left
                    // compound drawable.
                    overlay.finishActionButton.setTag(Integer.valueOf(iconResId));
                    overlay.finishActionButton.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                }

                // All overlay controls are hidden and the equalizer stopped before the switch, so
                // only the new state's controls remain. For example, going from PLAY to FINISH
                // stops the animation and shows the finish layout and replay button.
                overlay.loadingView.setVisibility(GONE);
                overlay.shadowView.setVisibility(GONE);
                overlay.playButton.setVisibility(GONE);
                overlay.actionButton.setVisibility(GONE);
                overlay.equalizerIcon.setVisibility(GONE);
                overlay.equalizerAnimation.stop();
                overlay.finishLayout.setVisibility(GONE);
                overlay.replayButton.setVisibility(GONE);
                overlay.finishActionButton.setVisibility(GONE);

                switch (playbackState) {
                    case LOADING:
                        overlay.loadingView.setVisibility(VISIBLE);
                        break;
                    case READY:
                        overlay.shadowView.setVisibility(VISIBLE);
                        // The play button, and the action button when there is a title, show only
                        // when the load state is SUCCESS; otherwise READY shows just the shadow.
                        if (loadState == LoadState.SUCCESS) {
                            overlay.playButton.setVisibility(VISIBLE);
                            if (hasTitle) {
                                overlay.actionButton.setVisibility(VISIBLE);
                            }
                        }
                        break;
                    case PLAY:
                        overlay.shadowView.setVisibility(VISIBLE);
                        overlay.equalizerIcon.setVisibility(VISIBLE);
                        overlay.equalizerAnimation.start();
                        if (hasTitle) {
                            overlay.actionButton.setVisibility(VISIBLE);
                        }
                        break;
                    case FINISH:
                        overlay.finishLayout.setVisibility(VISIBLE);
                        overlay.replayButton.setVisibility(VISIBLE);
                        if (hasTitle) {
                            overlay.finishActionButton.setVisibility(VISIBLE);
                        }
                        break;
                }

                // The thumbnail is hidden only during PLAY; LOADING, READY and FINISH show it
                // again.
                switch (playbackState) {
                    case PLAY:
                        thumbnailView.setVisibility(GONE);
                        break;
                    case FINISH:
                    case LOADING:
                    case READY:
                        thumbnailView.setVisibility(VISIBLE);
                        break;
                }
            }
        });
    }

    public LineVideoView getLineVideoView() {
        return videoView;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a listener is set; only the video view and the failure view
        // route here, while overlay buttons go through VideoContentOverlay.
        if (contentClickListener == null) {
            return;
        }
        if (v.getId() == R.id.video_ad_content_video_view) {
            contentClickListener.onVideoClick();
        } else if (v.getId() == R.id.video_ad_content_fail_view) {
            contentClickListener.onFailClick();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Resizing runs only when the measured width changes, so repeated measure passes at the
        // same width skip resizeView. lastMeasuredWidth starts at 0, so the first nonzero width
        // always triggers it.
        if (lastMeasuredWidth != getMeasuredWidth()) {
            lastMeasuredWidth = getMeasuredWidth();
            AdViewHelper.resizeView(context, this, adWidth, adHeight, lastMeasuredWidth);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
