/*
 * Plays one video full screen inside a support fragment and reports where it stopped back to the
 * calling screen. onCreate reads the URI, the serializable info, the key and the source item's
 * screen rect from fragment arguments, a "video_args" intent bundle, flat intent extras or saved
 * state. onActivityCreated then wires FullSizeVideoViewManager to the views. Each onResume borrows
 * a pooled player keyed by info and attaches it, and the matching onPause returns it; the
 * initialized flag keeps that pairing. VideoViewListener and MMPlayerControl callbacks move the
 * shared MMVideoState between DEFAULT, FORCE_PAUSE, COMPLETE and ERROR and pick which show*Ui
 * layout is visible. Every exit path writes that state and position into the activity result.
 */
package com.linecorp.multimedia.ui.fullscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.linecorp.multimedia.MMConfig;
import com.linecorp.multimedia.MMPlayer;
import com.linecorp.multimedia.R;
import com.linecorp.multimedia.ui.FullSizeVideoViewManager;
import com.linecorp.multimedia.ui.FullSizeVideoViewManager$1;
import com.linecorp.multimedia.ui.LineVideoView;
import com.linecorp.multimedia.ui.VideoViewManagerListener;
import com.linecorp.multimedia.util.SingletonStatefulMediaPlayerPool;
import com.linecorp.multimedia.util.StatefulMediaPlayer;
import com.linecorp.multimedia.util.StatefulMediaPlayerPool;
import com.linecorp.multimedia.util.ViewTransitionUtil;

import java.io.Serializable;

public class MMVideoFragment<T extends Serializable> extends Fragment {
    /**
     * Keys shared by createIntent, readArguments, the flat-extras branch of onCreate and
     * onSaveInstanceState. The reading and writing sides must use the same strings, or values
     * silently fall back to their defaults.
     */
    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_INFO = "info";
    private static final String EXTRA_KEY = "key";
    private static final String EXTRA_VIEW_RECT = "view_rect";
    private static final String EXTRA_FUNCTION_BTN_LABEL = "function_btn_label";
    private static final String EXTRA_FUNCTION_BTN_ICON = "function_btn_icon";
    private static final String EXTRA_AUTO_RATIO = "auto_ratio";
    private static final String EXTRA_IS_REPLAY = "is_replay";
    private static final String EXTRA_STATE = "video_state";
    private static final String EXTRA_KEEP_PLAYING_STATE = "keep_playing_state";
    private static final String EXTRA_INDEX = "index";

    protected View rootView;
    protected View playerBgView;
    protected View videoContainer;
    protected ADVideoOverlayView overlayView;
    protected TextView topFunctionBtn;
    protected LineVideoView videoView;
    protected ImageView previewView;
    protected ImageView resumeButton;
    protected ProgressBar progressBar;
    protected PlayerControlView playerControlView;
    protected View headerViewContainer;
    protected RelativeLayout headerContentView;
    protected View errorViewContainer;
    protected TextView errorTextView;

    /**
     * Used both as the pool tag for borrowing a player and as the payload of the activity result,
     * so a null info means no player is acquired in onResume.
     */
    public T info;

    protected String functionBtnLabel;

    protected String functionBtnText;
    protected int functionBtnIcon;
    protected Exception lastException;
    protected boolean hasFunctionBtn;
    /**
     * The single record of playback state and last known position. It is copied into saved state
     * and into the activity result, and read by onResume to choose between showing completion,
     * pausing or restarting.
     */
    protected final MMVideoState videoState = new MMVideoState();

    /**
     * Only read from fragment arguments or intent extras, never from saved state, so after
     * recreation it keeps its default false. It is handed to the exit transition callback in
     * exitWithAnimation.
     */
    protected boolean keepPlayingState;

    protected int index;

    private String uri;
    private String key;
    private Rect viewRect;
    private boolean autoRatio;
    private boolean isReplay;

    /**
     * True between the attach work in onResume and the detach work in onPause. It prevents
     * acquiring a second player, or releasing one twice, when the lifecycle calls repeat.
     */
    private boolean initialized;

    private int bufferingPercent;

    private ScreenOrientationHelper orientationHelper;
    private AudioFocusHelper audioFocusHelper;
    /**
     * Set once by enableTopFunctionBtn. Later calls, whether from the position callback, seeks or
     * the delayed runnable, see it and return early.
     */
    private boolean topFunctionBtnEnabled;
    private final EnableTopFunctionBtnRunnable enableTopFunctionBtnRunnable = new EnableTopFunctionBtnRunnable();
    private final StatefulMediaPlayerPool statefulMediaPlayerPool = SingletonStatefulMediaPlayerPool.getInstance();
    private final FullSizeVideoViewManager<T> videoViewManager = new FullSizeVideoViewManager<T>(statefulMediaPlayerPool);

    protected final VideoViewListener videoViewListener = new VideoViewListener();
    private final MMPlayerControl playerControl = new MMPlayerControl();
    /**
     * Fallback delay in milliseconds before the top function button is enabled, even if playback
     * never reaches the 2000 ms mark.
     */
    private long autoHideDelay = 5000;
    protected boolean autoRotateEnabled = true;

    /**
     * Builds an intent for targetActivity with all arguments packed in one "video_args" bundle,
     * which onCreate looks for second. auto_ratio is always true and is_replay always false here,
     * and keep_playing_state and index are not written, so they read back as false and 0.
     */
    public static Intent createIntent(Context context, String uri, Serializable info,
            String key, LineVideoView view, String functionBtnLabel, int functionBtnIcon,
            Class targetActivity) {
        Intent intent = new Intent(context, targetActivity);

        // get a rect of item view on screen
        Rect rect = ViewTransitionUtil.getCropRect(view, view.getVideoWidth(), view.getVideoHeight());

        Bundle args = new Bundle();
        args.putString(EXTRA_URI, uri);
        args.putSerializable(EXTRA_INFO, info);
        args.putString(EXTRA_KEY, key);
        args.putParcelable(EXTRA_VIEW_RECT, rect);
        args.putString(EXTRA_FUNCTION_BTN_LABEL, functionBtnLabel);
        args.putInt(EXTRA_FUNCTION_BTN_ICON, functionBtnIcon);
        args.putBoolean(EXTRA_AUTO_RATIO, true);
        args.putBoolean(EXTRA_IS_REPLAY, false);
        intent.putExtra("video_args", args);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads its inputs, while a recreation reads saved state. Restored instances
        // keep their saved seek position instead of computing a new start.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                readArguments(getArguments());
            } else if (getActivity().getIntent().hasExtra("video_args")) {
                readArguments(getActivity().getIntent().getBundleExtra("video_args"));
            } else {
                // Fallback for callers that put each value directly into the intent extras instead
                // of a bundle. The icon falls back to the default selector drawable.
                Intent intent = getActivity().getIntent();
                uri = intent.getStringExtra(EXTRA_URI);
                info = (T) intent.getSerializableExtra(EXTRA_INFO);
                key = intent.getStringExtra(EXTRA_KEY);
                viewRect = intent.getParcelableExtra(EXTRA_VIEW_RECT);
                functionBtnLabel = intent.getStringExtra(EXTRA_FUNCTION_BTN_LABEL);
                functionBtnIcon = intent.getIntExtra(EXTRA_FUNCTION_BTN_ICON, R.drawable.selector_timeline_ad_video_ic_default);
                autoRatio = intent.getBooleanExtra(EXTRA_AUTO_RATIO, false);
                isReplay = intent.getBooleanExtra(EXTRA_IS_REPLAY, false);
                keepPlayingState = intent.getBooleanExtra(EXTRA_KEEP_PLAYING_STATE, false);
            }

            // The base getStartPosition reads videoView, which onCreateView has not assigned yet
            // at this point. So unless a subclass overrides it, a fresh start begins at 0.
            videoState.seekPosition = isReplay ? 0 : getStartPosition();
        } else {
            uri = savedInstanceState.getString(EXTRA_URI);
            info = (T) savedInstanceState.getSerializable(EXTRA_INFO);
            key = savedInstanceState.getString(EXTRA_KEY);
            viewRect = savedInstanceState.getParcelable(EXTRA_VIEW_RECT);
            functionBtnLabel = savedInstanceState.getString(EXTRA_FUNCTION_BTN_LABEL);
            functionBtnIcon = savedInstanceState.getInt(EXTRA_FUNCTION_BTN_ICON,
                    R.drawable.selector_timeline_ad_video_ic_default);
            autoRatio = savedInstanceState.getBoolean(EXTRA_AUTO_RATIO, false);
            isReplay = savedInstanceState.getBoolean(EXTRA_IS_REPLAY, false);

            // Only state and seekPosition are copied into the existing final videoState, because
            // the field itself cannot be reassigned.
            MMVideoState videoState = (MMVideoState) savedInstanceState.getSerializable(EXTRA_STATE);
            if (videoState != null) {
                this.videoState.state = videoState.state;
                this.videoState.seekPosition = videoState.seekPosition;
            }
        }

        // An empty or null label disables every function button path: overlay button, top button
        // and the delayed enabling.
        hasFunctionBtn = !TextUtils.isEmpty(functionBtnLabel);

        audioFocusHelper = new AudioFocusHelper(getActivity());

        if (autoRotateEnabled) {
            // The observer registered here is unregistered in onDestroy with the same helper, so
            // both calls must see the same autoRotateEnabled value.
            orientationHelper = new ScreenOrientationHelper(getActivity());
            // observe the system auto-rotate setting
            Uri rotationUri = Settings.System.getUriFor("accelerometer_rotation");
            orientationHelper.activity.getContentResolver().registerContentObserver(rotationUri, false,
                    orientationHelper.settingObserver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.mm_video_fragment, container, false);

        playerBgView = rootView.findViewById(R.id.video_player_bg);
        videoContainer = rootView.findViewById(R.id.video_player_video_container);
        overlayView = (ADVideoOverlayView) rootView.findViewById(R.id.video_player_overlay);
        topFunctionBtn = (TextView) rootView.findViewById(R.id.video_player_top_function_btn);
        videoView = (LineVideoView) rootView.findViewById(R.id.video_player_video);
        previewView = (ImageView) rootView.findViewById(R.id.preview_view);
        resumeButton = (ImageView) rootView.findViewById(R.id.resume_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        headerViewContainer = rootView.findViewById(R.id.header_view_container);
        headerContentView = (RelativeLayout) rootView.findViewById(R.id.header_content_view);
        errorViewContainer = rootView.findViewById(R.id.error_view_container);
        errorTextView = (TextView) rootView.findViewById(R.id.error_text_view);
        playerControlView = (PlayerControlView) rootView.findViewById(R.id.video_player_controller);

        playerControlView.setPlayerControl(playerControl);
        playerControlView.setSeekBarListener(new SeekBarListener());
        playerControlView.setSaveButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });

        // videoViewListener receives clicks, size changes, the play position marker and buffering
        // updates. It is also given to the manager in onActivityCreated for start, pause,
        // completion and error callbacks.
        videoView.setOnClickListener(videoViewListener);
        videoView.setOnVideoSizeChangedListener(videoViewListener);
        // Asks for a callback at 2000 ms of playback, the same threshold isFunctionBtnReady and
        // MMPlayerControl.seekTo use to enable the top function button.
        videoView.setPlayPositionListener(new long[]{2000}, videoViewListener);
        videoView.setOnBufferingUpdateListener(videoViewListener);

        // With autoRatio the video keeps its proportions inside the container, otherwise it is
        // stretched to fill it.
        videoView.setScaleType(autoRatio ? LineVideoView.ScaleType.CENTER_INSIDE : LineVideoView.ScaleType.FIT_XY);

        overlayView.setReplayBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replay();
            }
        });
        if (hasFunctionBtn) {
            overlayView.functionButton.setVisibility(View.VISIBLE);
            overlayView.updateFunctionButtonMargin();
            overlayView.functionButtonImage.setImageResource(functionBtnIcon);
            overlayView.functionButtonImage.setTag(Integer.valueOf(functionBtnIcon));
            overlayView.functionButtonText.setText(functionBtnLabel);
            overlayView.setFunctionBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both function buttons end the screen the same way: mark FORCE_PAUSE, store
                    // the position, set the result and finish without the exit transition.
                    forcePauseAndClose();
                }
            });

            topFunctionBtn.setVisibility(View.VISIBLE);
            topFunctionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forcePauseAndFinish();
                }
            });

            // functionBtnText is not set anywhere in this class, so the label is shown unless a
            // subclass assigns the text before this runs.
            if (TextUtils.isEmpty(functionBtnText)) {
                topFunctionBtn.setText(functionBtnLabel);
            } else {
                topFunctionBtn.setText(functionBtnText);
            }
        } else {
            overlayView.functionButton.setVisibility(View.GONE);
            overlayView.updateFunctionButtonMargin();
            topFunctionBtn.setVisibility(View.GONE);
        }
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onResumeButtonClick();
            }
        });

        // Sizes the container from the source item's rect until the player reports real video
        // dimensions. viewRect must therefore be non-null by now, from arguments, extras or saved
        // state.
        updateAspectRatio(viewRect.width(), viewRect.height());
        return rootView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FullSizeVideoViewManager<T> manager = videoViewManager;
        // Keeps an existing pool, or fetches the singleton again if onDestroy of an earlier use
        // cleared it.
        manager.playerPool = manager.playerPool != null ? manager.playerPool : SingletonStatefulMediaPlayerPool.getInstance();
        manager.videoView = videoView;
        manager.view = videoContainer;
        // A restored fragment counts as already started, which suppresses both the enter
        // transition here and the exit transition in exitWithAnimation.
        manager.started = savedInstanceState != null;
        manager.tag = info;
        manager.videoView.setVideoViewManager(manager);

        // animate from the original item rect unless restoring
        if (!manager.started && MMConfig.isViewTransitionEnabled()) {
            ViewTransitionUtil.animateOnPreDraw(manager.view, viewRect);
        }
        manager.listener = videoViewListener;

        playerBgView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself first so the fades run only on the first frame. Returning
                        // true lets that frame draw with alpha already at 0.
                        playerBgView.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Fade in
                        playerBgView.setAlpha(0);
                        playerBgView
                                .animate()
                                .setDuration(200)
                                .alpha(1)
                                .setInterpolator(new AccelerateDecelerateInterpolator());

                        overlayView.setAlpha(0);
                        overlayView
                                .animate()
                                .setDuration(200)
                                .alpha(1)
                                .setInterpolator(new AccelerateDecelerateInterpolator());

                        if (hasFunctionBtn) {
                            topFunctionBtn.setAlpha(0);
                            topFunctionBtn
                                    .animate()
                                    .setDuration(200)
                                    .alpha(1)
                                    .setInterpolator(new AccelerateDecelerateInterpolator());
                        }

                        return true;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The layout is chosen on every resume, even when the player is still attached. An ERROR
        // state re-runs error handling with the saved exception, or a generic one if none was
        // kept.
        switch (videoState.state) {
            case COMPLETE:
                showCompletedUi();
                break;
            case FORCE_PAUSE:
                showPausedUi();
                break;
            case ERROR:
                handleError(lastException != null ? lastException : new Exception("unknown"));
                break;
            default:
                showPlayingUi();
                break;
        }

        if (!initialized) {
            // hasAudioFocus makes the request happen once per resume/pause pair. onPause abandons
            // it with the same listener.
            if (!audioFocusHelper.hasAudioFocus && audioFocusHelper.audioManager != null) {
                audioFocusHelper.hasAudioFocus = true;
                audioFocusHelper.audioManager.requestAudioFocus(audioFocusHelper.focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            FullSizeVideoViewManager<T> manager = videoViewManager;
            if (manager.tag != null) {
                StatefulMediaPlayer player = manager.playerPool.acquire(manager.videoView.getContext(), manager.tag);
                manager.videoView.attachPlayer(player);
            }
            // Posted after the player is attached. onPause removes it, so it only runs if the
            // fragment stays resumed for 2000 ms.
            manager.mainHandler.postDelayed(manager.releaseRunnable, 2000);

            if (uri != null) {
                videoView.prepareDataSource(Uri.parse(uri), key);
            }

            // COMPLETE leaves the player unstarted so the completed overlay stays. FORCE_PAUSE
            // only restores the position. Every other state, ERROR included, seeks and starts. For
            // example, a saved position of 45000 with DEFAULT resumes at 45000 and plays.
            switch (videoState.state) {
                case COMPLETE:
                    break;
                case FORCE_PAUSE:
                    videoView.seekTo(videoState.seekPosition);
                    break;
                default:
                    videoView.seekTo(videoState.seekPosition);
                    videoView.start();
                    break;
            }

            initialized = true;
        }

        // Resuming at or past 2000 ms enables the button at once without the fade, for example on
        // return at 3500 ms.
        if (isFunctionBtnReady()) {
            enableTopFunctionBtn(false);
        }

        // Otherwise the button is enabled with a fade after autoHideDelay (5000 ms), unless the
        // play position callback gets there first. onPause cancels this post.
        if (hasFunctionBtn && !topFunctionBtnEnabled) {
            rootView.postDelayed(enableTopFunctionBtnRunnable, autoHideDelay);
        }

        if (autoRotateEnabled && orientationHelper != null) {
            // Runs the same observer that the content resolver would call, so the current rotation
            // setting is applied on each resume and not only on a change.
            orientationHelper.settingObserver.onChange(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (initialized) {
            if (audioFocusHelper.hasAudioFocus && audioFocusHelper.audioManager != null) {
                audioFocusHelper.hasAudioFocus = false;
                audioFocusHelper.audioManager.abandonAudioFocus(audioFocusHelper.focusListener);
            }

            // Read while the player is still attached. Once detached, getPlaybackPosition falls
            // back to this stored value, and onResume and onSaveInstanceState depend on it.
            videoState.seekPosition = getPlaybackPosition();

            FullSizeVideoViewManager<T> manager = videoViewManager;
            // Cancels the delayed post from onResume so it cannot run against a detached view.
            manager.mainHandler.removeCallbacks(manager.releaseRunnable);
            if (manager.tag != null) {
                // The player goes back to the pool before it is stopped. manager.paused is set
                // only by exitWithAnimation when it starts the exit transition, so during that
                // transition the player is left running.
                StatefulMediaPlayer player = manager.videoView.detachPlayer();
                manager.playerPool.release(player);
                // While an exit transition is running, closing is true and the player is not
                // stopped here.
                if (!manager.paused) {
                    player.stop();
                }
            }

            initialized = false;
        }

        // Pairs with the postDelayed in onResume; it is posted again on the next resume if the
        // button is still disabled.
        rootView.removeCallbacks(enableTopFunctionBtnRunnable);

        if (autoRotateEnabled && orientationHelper != null) {
            orientationHelper.orientationListener.disable();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // videoView is non-null only if onActivityCreated ran, so this block is skipped for a
        // fragment destroyed earlier. The pool field is cleared only when the singleton release
        // reports true.
        FullSizeVideoViewManager<T> manager = videoViewManager;
        if (manager.videoView != null) {
            manager.videoView.releasePlayer();
            if (SingletonStatefulMediaPlayerPool.release(manager.playerPool)) {
                manager.playerPool = null;
            }
            manager.videoView = null;
            manager.view = null;
            manager.tag = null;
        }

        if (autoRotateEnabled && orientationHelper != null) {
            orientationHelper.activity.getContentResolver().unregisterContentObserver(
                    orientationHelper.settingObserver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes against the new screen size using the source item's proportions, not the size
        // last reported by the player.
        updateAspectRatio(viewRect.width(), viewRect.height());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_URI, uri);
        outState.putSerializable(EXTRA_INFO, info);
        outState.putString(EXTRA_KEY, key);
        outState.putParcelable(EXTRA_VIEW_RECT, viewRect);
        outState.putString(EXTRA_FUNCTION_BTN_LABEL, functionBtnLabel);
        outState.putInt(EXTRA_FUNCTION_BTN_ICON, functionBtnIcon);
        outState.putBoolean(EXTRA_AUTO_RATIO, autoRatio);
        outState.putBoolean(EXTRA_IS_REPLAY, isReplay);
        // MMVideoState is stored as a Serializable and read back field by field in onCreate.
        // keepPlayingState and index are not saved.
        outState.putSerializable(EXTRA_STATE, videoState);
    }

    /**
     * All visible layers fade over 200 ms while the result is set. The activity is finished either
     * by the transition callback or directly at the end.
     */
    public void exitWithAnimation() {
        playerBgView
                .animate()
                .setDuration(200)
                .alpha(0)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        overlayView
                .animate()
                .setDuration(200)
                .alpha(0)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        playerControlView
                .animate()
                .setDuration(200)
                .alpha(0)
                .setInterpolator(new AccelerateDecelerateInterpolator());
        if (hasFunctionBtn) {
            topFunctionBtn
                    .animate()
                    .setDuration(200)
                    .alpha(0)
                    .setInterpolator(new AccelerateDecelerateInterpolator());
        }

        setActivityResult();

        FullSizeVideoViewManager<T> manager = videoViewManager;
        Activity activity = getActivity();
        // Only a fresh start with transitions enabled animates back to the source rect. Setting
        // paused first keeps onPause from stopping the player while the transition runs. Restored
        // instances finish immediately.
        if (!manager.started && MMConfig.isViewTransitionEnabled()) {
            manager.paused = true;
            ViewTransitionUtil.animateFromRect(manager.view, viewRect,
                    new FullSizeVideoViewManager$1(manager, activity, keepPlayingState));
            return;
        }
        activity.finish();
    }

    private void readArguments(Bundle args) {
        uri = args.getString(EXTRA_URI);
        info = (T) args.getSerializable(EXTRA_INFO);
        key = args.getString(EXTRA_KEY);
        viewRect = args.getParcelable(EXTRA_VIEW_RECT);
        functionBtnLabel = args.getString(EXTRA_FUNCTION_BTN_LABEL);
        functionBtnIcon = args.getInt(EXTRA_FUNCTION_BTN_ICON, R.drawable.selector_timeline_ad_video_ic_default);
        autoRatio = args.getBoolean(EXTRA_AUTO_RATIO, false);
        isReplay = args.getBoolean(EXTRA_IS_REPLAY, false);
        keepPlayingState = args.getBoolean(EXTRA_KEEP_PLAYING_STATE, false);

        // Missing index reads as 0, since Bundle.getInt defaults to 0.
        index = args.getInt(EXTRA_INDEX);
    }

    private void setActivityResult() {
        Intent data = new Intent();
        // Refreshes the position before packaging it, so the caller gets where playback is now,
        // not where it was at the last pause.
        videoState.seekPosition = getPlaybackPosition();
        VideoActivityResult.putIntoIntent(data, new VideoActivityResult(info, videoState));

        getActivity().setResult(Activity.RESULT_OK, data);
    }

    /**
     * Reached from the top function button. The state becomes FORCE_PAUSE, so the caller receives
     * a paused state together with the current position.
     */
    protected void forcePauseAndFinish() {
        videoState.state = MMVideoState.State.FORCE_PAUSE;
        videoState.seekPosition = getPlaybackPosition();
        setActivityResult();
        getActivity().finish();
    }

    /**
     * Reached from the overlay's function button shown after completion. It writes the same state
     * and result as forcePauseAndFinish.
     */
    protected void forcePauseAndClose() {
        videoState.state = MMVideoState.State.FORCE_PAUSE;
        videoState.seekPosition = getPlaybackPosition();
        setActivityResult();
        getActivity().finish();
    }

    /**
     * Routes through the control view's own seek bar listener with pause=false, so the resume
     * button and the play/pause control share one path.
     */
    protected final void onResumeButtonClick() {
        PlayerControlView controlView = playerControlView;
        controlView.internalSeekBarListener.onPlayPauseRequested(controlView.seekBar, false);
    }

    /**
     * Resetting state to DEFAULT makes isCompleted false and makes a later onResume restart
     * playback instead of showing the completed overlay.
     */
    protected void replay() {
        videoView.seekTo(0);
        videoView.start();
        videoState.state = MMVideoState.State.DEFAULT;
        showPlayingUi();
    }

    private void showLoadErrorDialog() {
        // Showing a dialog on a finishing activity is skipped. Any failure while building or
        // showing it is ignored, leaving the screen as it is.
        if (getActivity().isFinishing()) {
            return;
        }

        try {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.video_fail_to_load)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitWithAnimation();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Differs from showPausedUi only in the resume button. Neither method changes the player
     * control view's visibility.
     */
    public final void showPlayingUi() {
        overlayView.setVisibility(View.GONE);
        topFunctionBtn.setVisibility(hasFunctionBtn ? View.VISIBLE : View.GONE);
        previewView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        resumeButton.setVisibility(View.GONE);
        errorViewContainer.setVisibility(View.GONE);
    }

    public final void showPausedUi() {
        overlayView.setVisibility(View.GONE);
        topFunctionBtn.setVisibility(hasFunctionBtn ? View.VISIBLE : View.GONE);
        previewView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        resumeButton.setVisibility(View.VISIBLE);
        errorViewContainer.setVisibility(View.GONE);
    }

    protected void showLoadingUi() {
        // A prepare callback arriving after completion leaves the completed overlay alone instead
        // of covering it with the spinner.
        if (videoState.state == MMVideoState.State.COMPLETE) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        resumeButton.setVisibility(View.GONE);
        errorViewContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the controls and the top function button, so the overlay's own replay and function
     * buttons are the only actions left.
     */
    protected final void showCompletedUi() {
        overlayView.setVisibility(View.VISIBLE);
        playerControlView.hide();
        topFunctionBtn.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        resumeButton.setVisibility(View.GONE);
        errorViewContainer.setVisibility(View.GONE);
    }

    protected final void handleError(Exception e) {
        // A subclass returning true from onLoadError takes over completely and no dialog is shown.
        if (onLoadError(e)) {
            return;
        }
        showLoadErrorDialog();
    }

    protected boolean isFunctionBtnReady() {
        // Example: at 1999 ms this is false and at 2000 ms it is true. It is also false whenever
        // there is no function button.
        return hasFunctionBtn && getPlaybackPosition() >= 2000;
    }

    /**
     * Called when loading fails. Override it and return true to handle the
     * error yourself instead of showing the error dialog.
     */
    protected boolean onLoadError(Exception e) {
        return false;
    }

    protected int getStartPosition() {
        return videoView != null ? videoView.getCurrentPosition() : 0;
    }

    protected void onPlaybackStarted() {}

    protected void onPlaybackCompleted() {}

    protected final void enableTopFunctionBtn(boolean animation) {
        // Idempotent: after the first success, and before the fragment is attached to an activity,
        // calls do nothing. The fade runs only when animation is true.
        if (!hasFunctionBtn || topFunctionBtnEnabled || getActivity() == null) {
            return;
        }

        topFunctionBtnEnabled = true;
        topFunctionBtn.setEnabled(true);

        if (animation) {
            topFunctionBtn.startAnimation(
                    AnimationUtils.loadAnimation(getActivity(), R.anim.ad_video_action_button_fade_in));
        }
    }

    private void updateAspectRatio(int videoWidth, int videoHeight) {
        // get current screen size
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        float screenWidth = metrics.widthPixels;
        float screenHeight = metrics.heightPixels;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer
                .getLayoutParams();

        // Fits the content inside the screen. Example on a 1080x1920 screen (ratio 0.5625):
        // 1920x1080 video gives 1.778 > 0.5625, so width 1080 and height (int)(1080/1.778)=607. A
        // 720x1280 video has an equal ratio, takes the else branch and gets 1080x1920. With height
        // 0, width/0 is Infinity (width = screen, height 0), and 0/0 is NaN, which fails the
        // comparison and gives width 0.
        float aspectRatio = (float) videoWidth / videoHeight;
        float screenRatio = screenWidth / screenHeight;
        if (aspectRatio > screenRatio) {
            layoutParams.width = (int) screenWidth;
            layoutParams.height = (int) (screenWidth / aspectRatio);
        } else {
            layoutParams.width = (int) (aspectRatio * screenHeight);
            layoutParams.height = (int) screenHeight;
        }

        videoContainer.requestLayout();
    }

    public final int getPlaybackPosition() {
        // While playing this is the live position. Otherwise it is the last stored one, for
        // example 12000 after onPause saved 12000.
        if (videoView.isPlaying()) {
            return videoView.getCurrentPosition();
        }
        return videoState.seekPosition;
    }

    protected final void toggleControls() {
        // ignore when ad overlay view is shown.
        if (overlayView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Showing the controls clears pending handler messages with code 2, refreshes the progress
        // display, and schedules auto-hide after 5000 ms.
        if (playerControlView.getVisibility() == View.VISIBLE) {
            playerControlView.hide();
        } else {
            PlayerControlView controlView = playerControlView;
            controlView.controlHandler.removeMessages(2);
            controlView.setVisibility(View.VISIBLE);
            controlView.controlHandler.updateProgress();
            controlView.hideDelayMillis = 5000;
            controlView.scheduleHide();
        }
    }

    /**
     * Receives both player callbacks and manager callbacks and turns them into videoState changes
     * and layout switches. Callbacks that touch views are expected on the UI thread, except
     * onPlayPosition, which posts itself there.
     */
    protected class VideoViewListener implements View.OnClickListener,
            MMPlayer.OnBufferingUpdateListener, MMPlayer.OnPlayPositionListener,
            MMPlayer.OnVideoSizeChangedListener, VideoViewManagerListener<T> {

        @Override
        public void onClick(View v) {
            toggleControls();
        }

        @Override
        public final void onVideoSizeChanged(MMPlayer mp, int width, int height) {
            updateAspectRatio(width, height);
        }

        @Override
        public final void onPlayPosition(MMPlayer mp, long playPosition) {
            // Posted to the view's thread before enabling the button. enableTopFunctionBtn's guard
            // makes repeated markers harmless.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    enableTopFunctionBtn(true);
                }
            });
        }

        @Override
        public final void onBufferingUpdate(MMPlayer mp, int percent) {
            bufferingPercent = percent;
        }

        @Override
        public final void onError(Exception e) {
            // handleError runs before the state changes, so an onLoadError override still sees the
            // previous state. The exception is kept so onResume can show the error again.
            handleError(e);
            videoState.state = MMVideoState.State.ERROR;
            lastException = e;
        }

        @Override
        public final void onCompletion(LineVideoView videoView) {
            showCompletedUi();
            // Gives the player back through the manager when there is one, otherwise releases it
            // directly. The position is reset to 0 so a replay starts from the beginning.
            if (videoView.viewManager != null) {
                videoView.viewManager.requestRelease(videoView);
            } else {
                videoView.releasePlayer();
            }
            videoView.seekTo(0);
            // Marks completion last. After this, onResume shows the completed UI and does not
            // start the player, and showLoadingUi becomes a no-op.
            videoState.state = MMVideoState.State.COMPLETE;
            onPlaybackCompleted();
        }

        @Override
        public final void onPause() {
            showPausedUi();
        }

        @Override
        public final void onStart() {
            showPlayingUi();
            onPlaybackStarted();
            // A successful start clears any earlier error, so a later ERROR state reported without
            // a new exception falls back to "unknown".
            lastException = null;
        }

        @Override
        public final void onPrepared() {
            showLoadingUi();
        }
    }

    /**
     * Posted from onResume with autoHideDelay and removed in onPause; enables the button with the
     * fade animation.
     */
    class EnableTopFunctionBtnRunnable implements Runnable {

        @Override
        public void run() {
            enableTopFunctionBtn(true);
        }
    }

    /**
     * Bridges the control view to whatever player is attached to videoView. Each method returns
     * false or 0 when no player is attached, for example between onPause and the next onResume.
     */
    class MMPlayerControl implements PlayerControlView.PlayerControl {
        @Override
        public final boolean start() {
            StatefulMediaPlayer player = videoView.getPlayer();
            if (player != null) {
                player.play();
                // A user start clears FORCE_PAUSE or COMPLETE, so the next onResume will seek and
                // play.
                videoState.state = MMVideoState.State.DEFAULT;
                return true;
            }

            return false;
        }

        @Override
        public final boolean pause() {
            StatefulMediaPlayer player = videoView.getPlayer();
            if (player != null) {
                // pause() enters state 7, which start() leaves again; stop() would enter state 8,
                // which play cannot leave.
                player.pause();
                // Recorded so that onResume only restores the position and waits for the user
                // instead of restarting.
                videoState.state = MMVideoState.State.FORCE_PAUSE;
                return true;
            }

            return false;
        }

        @Override
        public final int getDuration() {
            StatefulMediaPlayer player = videoView.getPlayer();
            if (player != null) {
                return player.getDuration();
            }
            return 0;
        }

        @Override
        public final int getCurrentPosition() {
            StatefulMediaPlayer player = videoView.getPlayer();
            if (player != null) {
                return player.getCurrentPosition();
            }
            return 0;
        }

        @Override
        public final boolean seekTo(int pos) {
            StatefulMediaPlayer player = videoView.getPlayer();
            if (player != null) {
                player.seekTo(pos);
                // Enable the top function button once past two seconds.
                if (pos >= 2000) {
                    enableTopFunctionBtn(true);
                }
                return true;
            }

            return false;
        }

        @Override
        public final boolean isCompleted() {
            // Based only on the fragment's state, so replay() or start() changing the state back
            // to DEFAULT makes this false again.
            return videoState.state == MMVideoState.State.COMPLETE;
        }

        @Override
        public final boolean isPlaying() {
            StatefulMediaPlayer player = videoView.getPlayer();
            // Reports the player's playRequested flag, not videoView.isPlaying, and is false with
            // no attached player.
            return player != null && player.playRequested;
        }
    }

    /**
     * Only the play/pause request is handled. Progress and touch tracking events are ignored here.
     */
    class SeekBarListener implements PlayerSeekBar.PlayerSeekBarListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onPlayPauseRequested(PlayerSeekBar seekBar, boolean pause) {
            // Only switches which overlay is visible; this method does not touch the player.
            if (pause) {
                showPlayingUi();
            } else {
                showPausedUi();
            }
        }
    }
}
