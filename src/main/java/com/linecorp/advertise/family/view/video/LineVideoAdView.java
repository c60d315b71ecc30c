/*
 * Shows an inline video ad and drives its loading, muted autoplay, hand-off to full screen, and
 * event tracking. A VideoContentView shows the thumbnail, the controls and a LineVideoView. The
 * host calls setAdContent first, then startOrResume, which loads the thumbnail, attaches a pooled
 * player and starts viewability tracking; onPause and startOrResume follow the host's lifecycle.
 * Player listeners and content-view clicks go through PlaybackCallback, which updates shared
 * fields on LineAdvertiseContent and reports through AdvertiseTracker. Full-screen clicks arrive
 * by broadcast to FullScreenReceiver, the final full-screen state arrives in the static
 * videoActivityResult, and the clicked and fullScreenPending flags decide which branch
 * startOrResume takes.
 */
package com.linecorp.advertise.family.view.video;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.linecorp.advertise.family.R;
import com.linecorp.advertise.family.api.IAdvertiseEventListener;
import com.linecorp.advertise.family.api.OnAdResultListener;
import com.linecorp.advertise.family.api.OnVideoFullScreenListener;
import com.linecorp.advertise.family.api.ResultCode;
import com.linecorp.advertise.family.delivery.client.ClientHolder;
import com.linecorp.advertise.family.delivery.client.ClientRequest;
import com.linecorp.advertise.family.delivery.client.DeliveryClient;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent.VideoStatus;
import com.linecorp.advertise.family.delivery.client.support.AdvertiseClickHandler;
import com.linecorp.advertise.family.delivery.client.support.ViewabilityTracker;
import com.linecorp.advertise.family.delivery.model.AdTrackingType;
import com.linecorp.advertise.family.delivery.model.VideoEvent;
import com.linecorp.advertise.family.runtime.ThreadPools;
import com.linecorp.advertise.family.util.AdLogger;
import com.linecorp.advertise.family.util.AdvertiseTracker;
import com.linecorp.advertise.family.util.DisplayUtils;
import com.linecorp.advertise.family.view.model.AdvertiseClickType;
import com.linecorp.advertise.family.view.model.LoadState;
import com.linecorp.advertise.family.view.video.player.PlayerAction;
import com.linecorp.advertise.family.view.video.player.VideoPlayerActivity;
import com.linecorp.advertise.family.view.video.player.VideoPlayerFragment;
import com.linecorp.multimedia.MMPlayer;
import com.linecorp.multimedia.ui.LineVideoView;
import com.linecorp.multimedia.ui.fullscreen.VideoActivityResult;
import com.linecorp.multimedia.util.SingletonStatefulMediaPlayerPool;
import com.linecorp.multimedia.util.StatefulMediaPlayer;
import com.linecorp.multimedia.util.StatefulMediaPlayerPool;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quatenex.toybox.drawablefactory.BitmapCache;

/**
 * Line Advertise AD 비디오 View
 */
public class LineVideoAdView extends RelativeLayout {
    /**
     * Static, so one slot is shared by every instance; it is read and then cleared in the
     * full-screen branch of startOrResume.
     */
    public static VideoActivityResult videoActivityResult;
    /**
     * Set when full screen opens and cleared after the result is handled or a video click
     * succeeds; while set it blocks a second full-screen launch, inline autoplay and pause
     * tracking.
     */
    private boolean fullScreenPending;
    private boolean clicked; // 클릭으로 앱 백그라운드 전환시 더 이상 클릭 이벤트를 발생 시키지 않도록 함.
    /**
     * Updated only by the visibility listener that startOrResume registers, so it stays false
     * until the ad has loaded and first reported visibility.
     */
    private boolean visible; // active when view is visible

    public LineVideoView videoView;
    private LineAdvertiseContent content;

    /**
     * Resolved from the content's inventory key in setAdContent; startOrResume does nothing while
     * it is null.
     */
    private ClientRequest tracker;
    private OnAdResultListener adResultListener;
    private OnVideoFullScreenListener fullScreenListener;

    /**
     * Passed to every AdvertiseTracker call; its result callback has an empty body.
     */
    private IAdvertiseEventListener eventListener = new IAdvertiseEventListener() {
        @Override
        public void onResult(final ResultCode arg0, final List<LineAdvertiseContent> arg1) {}
    };

    // AdvertiseContentView Click List
    final ContentClickListener contentViewListener = new ContentClickListener() {

        // When the video is prepared, a tap expands to full screen; in any other load state it is
        // a thumbnail click-through, and clicked is set before the handler runs so the next
        // startOrResume restores the view as force-paused.
        @Override
        public void onVideoClick() {
            // inline play only job
            if (loadState == LoadState.SUCCESS) {
                openFullScreen();
            } else {
                // video/image
                clicked = true;
                AdvertiseClickHandler.handleClick(getContext(), AdvertiseClickType.THUMBNAIL, content);
            }
        }

        // A failed ad load retries the whole load, because loadState is neither SUCCESS nor
        // blocked by clicked; a media error instead hands playback to the full-screen player.
        @Override
        public void onFailClick() {
            if (loadState == LoadState.AD_LOAD_FAILED) {
                // ad 로딩 실패
                startOrResume();
            } else if (loadState == LoadState.VIDEO_ERROR) {
                // 비디오 미디어 로딩 실패 openFullScreen()
                openFullScreen();
            }
        }

        // Click tracking fires only when handleVideoClick reports that this tap started a
        // click-through, so repeated taps before resuming send nothing.
        @Override
        public void onActionWhilePlayingClick() {
            if (handleVideoClick()) {
                AdvertiseTracker.trackClickVideo(tracker, content, eventListener, getSeekPosition());
            }
        }

        @Override
        public void onActionAtFinishClick() {
            if (handleVideoClick()) {
                AdvertiseTracker.trackClickVideo(tracker, content, eventListener, getSeekPosition());
            }
        }

        // After completion the tracked start position is reset to 0, so progress milestones in
        // onProgress are measured again from the beginning; the status goes back to DEFAULT before
        // full screen opens.
        @Override
        public void onPlayClick() {
            if (content.videoStatus == VideoStatus.COMPLETE) {
                playbackCallback.onSeekStart(0);
            }

            content.videoStatus = VideoStatus.DEFAULT;
            openFullScreen();
        }

        // Same steps as onPlayClick.
        @Override
        public void onReplayClick() {
            if (content.videoStatus == VideoStatus.COMPLETE) {
                playbackCallback.onSeekStart(0);
            }

            content.videoStatus = VideoStatus.DEFAULT;
            openFullScreen();
        }
    };

    private PlaybackCallback playbackCallback;

    /**
     * Shared singleton pool; a player is taken from it only when the video view has none attached.
     */
    public StatefulMediaPlayerPool playerPool = SingletonStatefulMediaPlayerPool.getInstance();
    /**
     * Bound to the looper of the thread that constructs the view; listener work is posted to it so
     * the work runs after the current callback returns.
     */
    private Handler handler = new Handler();

    /**
     * Null until startOrResume first runs, then LOADING, AD_LOAD_FAILED, SUCCESS or VIDEO_ERROR.
     */
    public LoadState loadState;

    private AutoPlayPolicy autoPlaySetting = AutoPlayPolicy.NONE;
    private VideoContentView contentView;
    private AdvertiseClickHandler clickHandler = DeliveryClient
            .getInstance().component.getSettings();
    private FullScreenReceiver receiver = new FullScreenReceiver();
    /**
     * Non-null while the 200 ms progress timer runs; StartListener creates it only when it is
     * null.
     */
    private Subscription progressSubscription;
    public ViewabilityTracker videoLoader;

    public BitmapCache imageLoader = ClientHolder.getInstance().drawableFactory;

    /**
     * Adds the content view at full width with a scaled height, centered, then takes its video
     * view and builds the viewability tracker around this layout.
     */
    public LineVideoAdView(Context context) {
        super(context);

        contentView = new VideoContentView(getContext(), handler);
        contentView.setOnContentViewClickListener(contentViewListener);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.getScaledDimension(contentView.context));
        params.addRule(CENTER_IN_PARENT, TRUE);
        addView(contentView, params);

        videoView = contentView.getLineVideoView();
        videoLoader = new ViewabilityTracker(getContext(), this, handler);

        playbackCallback = new PlaybackCallback();
    }

    /**
     * Preparation marks the load as SUCCESS and posts onSkip with the duration; onSkip stores the
     * duration and calls seekAndPlay, which is how autoplay begins once the media is ready.
     */
    class PreparedListener implements MMPlayer.OnPreparedListener {
        @Override
        public void onPrepared(final MMPlayer player) {
            loadState = LoadState.SUCCESS;
            refreshView();

            //Duration check
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playbackCallback.onSkip(player.getDuration());
                }
            });

        }
    }

    class SeekCompleteListener implements MMPlayer.OnSeekCompleteListener {}

    /**
     * Marks the video as failed so the content view shows the error state, then posts error
     * tracking with the position where playback stopped.
     */
    class ErrorListener implements MMPlayer.OnErrorListener {
        @Override
        public boolean onError(final MMPlayer player, Exception e) {
            loadState = LoadState.VIDEO_ERROR;
            refreshView();

            handler.post(new Runnable() {

                @Override
                public void run() {
                    playbackCallback.onError(player.getCurrentPosition());
                }
            });
            return false;
        }
    }

    /**
     * Installs new player listeners on each call and resolves the tracking client. If the VAST
     * media reports a positive width and height, they size the content view. Otherwise the view
     * keeps full width and the scaled default height.
     */
    public void setAdContent(LineAdvertiseContent content) {
        this.content = content;
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnSeekCompleteListener(new SeekCompleteListener());
        videoView.setOnCompletionListener(new CompletionListener());
        videoView.setOnStartListener(new StartListener());
        videoView.setOnPauseListener(new PauseListener());
        videoView.setOnErrorListener(new ErrorListener());
        tracker = DeliveryClient.getInstance().getClient(this.content.inventoryKey);

        int width = content.advertiseContent.video.vastAd.getMediaWidth();
        int height = content.advertiseContent.video.vastAd.getMediaHeight();
        if (width > 0 && height > 0) {
            contentView.adWidth = width;
            contentView.adHeight = height;
            return;
        }
        contentView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
        contentView.getLayoutParams().height = DisplayUtils.getScaledDimension(contentView.getContext());
    }

    /**
     * auto play default NONE
     * @param autoPlaySetting auto play policy
     */
    public void setAutoPlaySetting(AutoPlayPolicy autoPlaySetting) {
        this.autoPlaySetting = autoPlaySetting;
    }

    public void setOnAdResultListener(OnAdResultListener adResultListener) {
        this.adResultListener = adResultListener;
    }

    public void setOnVideoFullScreenListener(OnVideoFullScreenListener fullScreenListener) {
        this.fullScreenListener = fullScreenListener;
    }

    /**
     * Content valid check.
     */
    public static boolean isValidContent(LineAdvertiseContent content) {
        // A null content gives false; a non-null one must have non-null thumbnail, video, VAST ad and
        // media fields.
        return content != null
                && !TextUtils.isEmpty(content.advertiseContent.thumbnail.url) && content.advertiseContent.video.vastAd.getMediaHeight() > 0
                && content.advertiseContent.video.vastAd.getMediaWidth() > 0 && !TextUtils.isEmpty(content.advertiseContent.video.vastAd.getMediaUrl());
    }

    /**
     * Has no effect until setAdContent has run. Three cases, checked in order: returning from full
     * screen, returning from a click-through, or a normal start or resume.
     */
    public final void startOrResume() {

        if (content == null || tracker == null) {
            return;
        }

        //check fullscreen play end
        if (fullScreenPending) {
            // The full-screen result carries the position and state where the player stopped; that
            // position becomes the inline start point.
            if (videoActivityResult != null) {
                // inline start position
                content.seekPosition = videoActivityResult.videoState.seekPosition;

                switch (videoActivityResult.videoState.state) {
                    case COMPLETE: {
                        content.videoStatus = VideoStatus.COMPLETE;
                        refreshView();
                        break;
                    }
                    case FORCE_PAUSE: {
                        content.videoStatus = VideoStatus.FORCE_PAUSE;
                        refreshView();
                        break;
                    }
                    // An error or default result resumes inline; if the view is off screen, a
                    // pause is tracked at the returned position because autoplay will not restart
                    // it.
                    case ERROR:
                    case DEFAULT: {
                        content.videoStatus = VideoStatus.DEFAULT;

                        if (!visible) {
                            playbackCallback.onPause(content.seekPosition);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            // Clearing the receiver, the shared result and the pending flag before
            // autoPlayIfAllowed matters, since autoplay returns early while fullScreenPending is
            // set.
            unregisterFullScreenReceiver();
            videoActivityResult = null;
            fullScreenPending = false;

            autoPlayIfAllowed(visible);
            return;
        }

        // Returning from a click-through does not reload; a video that has not finished is marked
        // FORCE_PAUSE so autoplay skips it until the user presses play.
        if (clicked) {
            clicked = false;
            refreshView();

            if (content.videoStatus != VideoStatus.COMPLETE) {
                // FORCE PAUSE state is from click url
                content.videoStatus = VideoStatus.FORCE_PAUSE;
            }
            return;
        } else {
            // Viewability tracking restarts on every normal resume, but an ad that already
            // prepared its media does not reload.
            videoLoader.start();
            if (loadState == LoadState.SUCCESS) {
                return;
            }

            // loading state setting
            loadState = LoadState.LOADING;

            contentView.applyContentState(ContentLoadState.DATA_LOADING, null, null, null);
            // Validation and loading are posted, so the LOADING state is shown first.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (content == null || !isValidContent(content)) {
                        loadState = LoadState.AD_LOAD_FAILED;
                        contentView.applyContentState(ContentLoadState.DATA_LOADING_FAIL, null, null, null);
                        return;
                    }

                    contentView.applyContentState(ContentLoadState.COMPLETE, content.advertiseContent.thumbnail.url, imageLoader, new VideoContentView.ThumbnailCallback() {
                        @Override
                        public void onLoaded() {
                            // A player is attached and prepared only once per view; later loads
                            // reuse the attached player.
                            if (videoView.getPlayer() == null) {
                                StatefulMediaPlayer player = playerPool.acquire(getContext(), content);
                                videoView.attachPlayer(player);
                                videoView.prepareDataSource(Uri.parse(content.advertiseContent.video.vastAd.getMediaUrl()), content.advertiseContent.video.vastAd.getMediaUrl());
                            }

                            videoLoader.setViewStateListener(new ViewabilityTracker.ViewStateListener() {
                                @Override
                                public void onViewableExposure() {
                                    AdvertiseTracker.trackViewable100p(tracker, content, eventListener);
                                }

                                @Override
                                public void onViewStateChanged() {
                                    AdvertiseTracker.trackImpression100p(tracker, content, eventListener);
                                }

                                @Override
                                public void onImpression() {
                                    AdvertiseTracker.trackImpression1px(tracker, content, eventListener, getSeekPosition());
                                }
                            });

                            // Viewable tracking fires from this exposure listener, called with the
                            // value 50.
                            videoLoader.setExposureListener(new ViewabilityTracker.ExposureListener() {
                                @Override
                                public void onExposed() {
                                    AdvertiseTracker.trackViewable(tracker, content, eventListener);
                                }
                            }, 50);

                            // The result listener is called without a null check, so
                            // setOnAdResultListener must be called before the thumbnail loads.
                            adResultListener.onSuccess();
                        }

                        @Override
                        public void onFailed() {
                            adResultListener.onFailure();
                        }
                    });

                    refreshView();

                    // Visibility listen. autoPlay
                    videoLoader.setVisibilityListener(new ViewabilityTracker.VisibilityListener() {
                        @Override
                        public void onVisibilityChanged(boolean visible) {
                            LineVideoAdView.this.visible = visible;
                            autoPlayIfAllowed(visible);
                        }
                    }, content.deliveryModel.exposeRate);
                }
            });
        }
    }

    /**
     * Skipped while full screen or a click-through is pending. It also stops unless the status is
     * DEFAULT and either the policy allows autoplay or a saved seek position exists. So a partly
     * watched video resumes even where autoplay is off.
     */
    private void autoPlayIfAllowed(boolean visible) {

        if (fullScreenPending || clicked) {
            return;
        }

        if ((content.videoStatus != VideoStatus.DEFAULT)
                || (!AutoPlayPolicy.isAutoPlayAllowed(autoPlaySetting, content.deliveryModel.autoPlayConfig, getContext()) && !content.hasSeekPosition())) {
            return;
        }

        // On becoming visible, playback starts from the saved position; on becoming hidden, the
        // current position is saved before pausing so the next start resumes there.
        if (visible) {
            if (!videoView.isPrepared()) {
                seekAndPlay(content.seekPosition);
            }
        } else {
            if(videoView.isPrepared()) {
                content.seekPosition = videoView.getCurrentPosition();
                videoView.pause();
            }

            refreshView();
        }
    }

    /**
     * Guarded by fullScreenPending, so repeated taps launch the player once. The inline position
     * is captured first so the full-screen player starts where the inline one stopped.
     */
    final void openFullScreen() {

        if (fullScreenPending) {
            return;
        }
        fullScreenPending = true;

        if (videoView.isPrepared()) {
            // Pause
            content.seekPosition = videoView.getCurrentPosition();
            videoView.pause();
        }

        // videoEnded is set by a tracked pause, so a resume is tracked when playback moves to full
        // screen after an inline pause.
        if (content.videoEnded) {
            playbackCallback.onResume(content.seekPosition);
        }

        // The full-screen fragment reports through the same callback through a static field, so
        // its events update this view's content.
        VideoPlayerFragment.listener = playbackCallback;
        new StringBuilder("Starting full screen aid: ").append(LineAdvertiseContent.describe(content));
        AdLogger.debug();

        Intent intent = VideoPlayerActivity.createIntent(
                getContext(), content.advertiseContent.video.vastAd.getMediaUrl(), content, content.advertiseContent.video.vastAd.getMediaUrl(),
                videoView, content.advertiseContent.button.text,
                R.drawable.selector_timeline_ad_video_ic_default);

        // Activity Start
        getContext().startActivity(intent);
        // Registered after the activity starts and unregistered in the full-screen branch of
        // startOrResume.
        getContext().registerReceiver(receiver,
                new IntentFilter("video_player_event"));

        // Opening full screen counts as a full impression, sent only if the viewability tracker
        // has not sent it already.
        if (!content.isSent(AdTrackingType.IMPRESSION_100P)) {
            AdvertiseTracker.trackImpression100p(tracker, content, eventListener);
        }

        AdvertiseTracker.trackPlayerExpand(tracker, content, eventListener, getSeekPosition());

        if (fullScreenListener != null) {
            fullScreenListener.onFullScreenChanged(true);
        }
    }

    /**
     * Copies the full-screen player's position into the content, defaulting to 0 when the extra is
     * absent, then tracks click-throughs the same way as the inline buttons.
     */
    public class FullScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            content.seekPosition = intent.getIntExtra("seek_position", 0);

            switch (PlayerAction.fromName(intent.getStringExtra("event"))) {
            case ACTION_BUTTON_CLICK_WHILE_PLAYING: {
                if (handleVideoClick()) {
                    AdvertiseTracker.trackClickVideo(tracker, content, eventListener, getSeekPosition());
                }
                break;
            }
            case ACTION_BUTTON_CLICK_AFTER_PLAY_FINISH: {
                // Video Click End.
                if (handleVideoClick()) {
                    AdvertiseTracker.trackClickVideo(tracker, content, eventListener, getSeekPosition());
                }
                break;
            }
            default: {
                break;
            }
            }
        }
    }

    /**
     * Returns true only for the first successful click-through. It clears fullScreenPending so the
     * next startOrResume takes the clicked branch, and sets clicked only when the handler reports
     * success.
     */
    final Boolean handleVideoClick() {
        boolean handled;
        if (clicked) {
            handled = false;
        } else {

            fullScreenPending = false;
            handled = AdvertiseClickHandler.handleClick(getContext(), AdvertiseClickType.VIDEO, content);
            if (handled) {
                clicked= true;
            }
        }

        return handled;
    }

    /**
     * The live player position when prepared, otherwise the position saved at the last pause.
     */
    private int getSeekPosition() {
        return videoView.isPrepared() ? videoView.getCurrentPosition() : content.seekPosition;
    }

    // Pause inline playback and stop viewability tracking
    public final void onPause() {
        if (videoView.isPrepared()) {
            content.seekPosition = videoView.getCurrentPosition();
            videoView.pause();
        }

        refreshView();
        if (!fullScreenPending && !clicked) {
            videoLoader.stop();
        }
        stopProgressTimer();
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered, so this can
     * be called more than once.
     */
    public final void unregisterFullScreenReceiver() {
        try {
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // 이미 끊긴 경우 외부에서 불려 오므로 넘어간다.
        }
    }

    /**
     * AdView 가 removeAllViews 된 경우 비디오 종료 처리를 한다.
     */
    @Override
    protected void onDetachedFromWindow() {
        // Tracks a pause at the saved position only after playback has started, and stops the
        // progress timer so it does not outlive the view.
        super.onDetachedFromWindow();

        // A view removed before setAdContent has no content and no playback to report.
        if (content != null && content.videoPlayerStarted) {
            playbackCallback.onPause(content.seekPosition);
        }

        stopProgressTimer();
    }

    /**
     * Starts muted playback from the given position only when every gate holds: not yet playing,
     * inline and visible, media prepared, and status DEFAULT. Both onSkip and the visibility path
     * call it.
     */
    private void seekAndPlay(int seekPosition) {
        if (!videoView.isPrepared() && !fullScreenPending && visible
                && loadState == LoadState.SUCCESS
                && content.videoStatus == VideoStatus.DEFAULT) {

            videoView.setVolume(0f);
            videoView.seekTo(seekPosition);
            videoView.start();
        }
    }

    /**
     * The first start records the start position through onStart. A later start in DEFAULT status
     * after a tracked pause is reported as a resume.
     */
    class StartListener implements StatefulMediaPlayer.OnStartListener {
        @Override
        public void onStart(final MMPlayer player) {

            if (!content.videoPlayerStarted) {
                playbackCallback.onStart(player.getCurrentPosition());
            } else if (content.videoStatus == VideoStatus.DEFAULT && content.videoEnded) {
                playbackCallback.onResume(player.getCurrentPosition());
            }

            // Polls the position every 200 ms on the main thread once the duration is known;
            // onProgress relies on this period for its matching margin.
            if (progressSubscription == null) {
                progressSubscription = Observable.interval(200L, TimeUnit.MILLISECONDS, ThreadPools.mainThread())
                        .doOnNext(new Action1<Object>() {
                            @Override
                            public final void call(Object tick) {
                                if (player != null && playbackCallback != null && player.getDuration() > 0) {
                                    playbackCallback.onProgress(player.getCurrentPosition());
                                }
                            }
                        }).subscribe();
            }

            refreshView();
        }
    };

    /**
     * Pause tracking is limited to inline playback in DEFAULT status; pauses caused by completion,
     * force pause or opening full screen are not reported here.
     */
    class PauseListener implements StatefulMediaPlayer.OnPauseListener {
        @Override
        public void onPause(MMPlayer player) {
            if( content.videoStatus == VideoStatus.DEFAULT && !fullScreenPending){
                playbackCallback.onPause(player.getCurrentPosition());
            }
            stopProgressTimer();
        }
    }

    /**
     * Pauses the view and stops the timer right away; the posted onComplete runs after this
     * callback returns.
     */
    class CompletionListener implements MMPlayer.OnCompletionListener {

        @Override
        public void onCompletion(final MMPlayer player) {

            // The posted onComplete marks the video COMPLETE and resets the seek position to 0.
            videoView.pause();
            handler.post(new Runnable(){

                @Override
                public void run() {
                    player.getDuration();
                    playbackCallback.onComplete();
                }
            });

            stopProgressTimer();
        }
    }

    // Timer 제거
    public final void stopProgressTimer() {

        // The field is cleared so the next StartListener call creates a fresh timer.
        if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }
    }

    /**
     * Receives both inline player events and full-screen fragment events and keeps the shared
     * tracking state on the content.
     */
    class PlaybackCallback implements VideoEventListener {
        @Override
        public void onClose() {
            new StringBuilder("onFullScreenFinish, aid: ").append(LineAdvertiseContent.describe(content));
            AdLogger.debug();
            AdvertiseTracker.trackPlayerCollapse(tracker, content, eventListener, content.seekPosition);

            if (fullScreenListener != null) {
                fullScreenListener.onFullScreenChanged(false);
            }
        }

        /**
         * Each viewable event is sent at most once, as checked by isSent.
         */
        @Override
        public void onTick() {
            if (!content.isSent(AdTrackingType.VIEWABLE)) {
                AdvertiseTracker.trackViewable(tracker, content, eventListener);
            }

            if (!content.isSent(AdTrackingType.VIEWABLE_100P)) {
                AdvertiseTracker.trackViewable100p(tracker, content, eventListener);
            }
        }

        @Override
        public void onError(int position) {
            AdvertiseTracker.trackError(tracker, content, eventListener, position);
        }

        /**
         * videoEnded is set on a tracked pause and cleared on resume; StartListener and
         * openFullScreen use it to decide whether to send a resume.
         */
        @Override
        public void onPause(int position) {
            content.videoEnded = true;
            AdvertiseTracker.trackPause(tracker, content, eventListener, position);
        }

        @Override
        public void onProgress(int position) {
            // Two seconds past the start position count as a viewable video. For example, start
            // 1000 and position 3100 give 2100 elapsed, which is at least 2000.
            if (2000 <= (position - content.startPosition)) {
                if (!content.isSent(AdTrackingType.VIEWABLE_VIDEO)) {
                    AdvertiseTracker.trackViewableVideo(tracker, content, eventListener);
                }

                if (!content.isVideoSent(VideoEvent.VIEWABLE)) {
                    AdvertiseTracker.trackVideoViewable(tracker, content, eventListener, getSeekPosition());
                }
            }

            // Tracking Event Throw
            final int progress = position;

            // An event is due once its position is within 200 ms of the time elapsed since start.
            // With start 1000 and progress 3100, an event at 2250 fires because 2250 <= 2300. Each
            // due event is posted and removed, so it is sent once.
            if (content.getTrackingEvents().size() > 0) {

                // The events are a CopyOnWriteArrayList: the loop reads a snapshot, so an event
                // sent here can be removed from the list while iterating.
                for (final VideoPlaybackArgs args : content.getTrackingEvents()) {
                    // Tracking Event Throw
                    if (args.position <= (progress - content.startPosition + 200)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AdvertiseTracker.trackPlaytime(tracker, content, eventListener, args.source, progress);
                            }
                        });

                        content.getTrackingEvents().remove(args);
                    }
                }
            }
        }

        @Override
        public void onResume(int position) {
            content.videoEnded = false;
            AdvertiseTracker.trackResume(tracker, content, eventListener, position);
        }

        /**
         * Called with the duration once the media is prepared; it stores the duration and attempts
         * autoplay from the saved position.
         */
        @Override
        public void onSkip(int duration) {
            content.duration = duration;
            seekAndPlay(content.seekPosition);
        }

        /**
         * A negative start position means none has been recorded yet, so only the first start sets
         * it; onSeekStart can overwrite it later.
         */
        @Override
        public void onStart(int position) {
            content.videoPlayerStarted = true;
            if (content.startPosition < 0) {
                onSeekStart(position);
            }
        }

        @Override
        public void onSeekStart(int position) {
            content.startPosition = position;
        }

        /**
         * Resetting the seek position to 0 makes the next play or autoplay begin from the start;
         * COMPLETE makes the view show the finish screen.
         */
        @Override
        public void onComplete() {
            content.seekPosition = 0;
            content.videoStatus = VideoStatus.COMPLETE;
            refreshView();
        }
    };

    // 처리 상태를 View에 적용
    private void refreshView() {

        // Completion takes priority over player state; otherwise a prepared player shows the
        // playing controls and anything else shows the ready screen. Content must be set before
        // this runs.
        if (content.videoStatus == VideoStatus.COMPLETE) {
            contentView.updatePlaybackState(PlaybackState.FINISH, loadState, content.advertiseContent.button.text, R.drawable.selector_timeline_ad_video_ic_default);
        } else if (videoView.isPrepared()) {
            contentView.updatePlaybackState(PlaybackState.PLAY, loadState, content.advertiseContent.button.text, R.drawable.selector_timeline_ad_video_ic_default);
        } else {
            contentView.updatePlaybackState(PlaybackState.READY, loadState, content.advertiseContent.button.text, R.drawable.selector_timeline_ad_video_ic_default);
        }
    }
}
