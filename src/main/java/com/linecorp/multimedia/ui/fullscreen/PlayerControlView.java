/*
 * Playback control overlay that mirrors a PlayerControl's position and duration on a PlayerSeekBar
 * and hides itself after a delay. A main-looper ControlHandler handles two messages: what 1
 * refreshes progress and reschedules itself on the next whole second, and what 2 hides the view.
 * InternalSeekBarListener receives the seek bar's events, applies them to the PlayerControl,
 * restarts or cancels the hide timer, and forwards each event to the optional external listener.
 * Refreshes stop while the user drags, while the view is detached or not visible, or while no
 * PlayerControl is set. Layout passes, setPlayerControl and the end of a drag restart them.
 */
package com.linecorp.multimedia.ui.fullscreen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.linecorp.multimedia.R;
import com.linecorp.multimedia.ui.fullscreen.PlayerSeekBar.PlayerSeekBarListener;

public class PlayerControlView extends RelativeLayout {

    /**
     * Playback operations this view drives; the boolean results of pause and start decide which
     * icon the seek bar shows.
     */
    public static interface PlayerControl {
        boolean isPlaying();
        int getDuration();
        int getCurrentPosition();
        boolean seekTo(int pos);
        boolean pause();
        boolean start();
        boolean isCompleted();
    }
    private PlayerControl playerControl;
    PlayerSeekBar seekBar;
    protected ImageView saveButton;

    /**
     * Bound to the main looper, so both the progress ticks and the auto-hide run on the UI thread.
     */
    ControlHandler controlHandler;

    InternalSeekBarListener internalSeekBarListener = new InternalSeekBarListener();
    private PlayerSeekBarListener seekBarListener;
    /**
     * control view를 hide하는 딜레이 타임
     */
    long hideDelayMillis = 5000;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; it blocks updateProgress so the
     * timer does not move the thumb the user is dragging.
     */
    private boolean userSeeking;
    /**
     * Set by the attach and detach callbacks; updateProgress does nothing while it is false.
     */
    private boolean attached;
    
    class ControlHandler extends Handler {
        public ControlHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                updateProgress();
                break;
            case 2:
                // isShown is true only when this view and all its ancestors are visible and it is
                // attached.
                if (isShown()) {
                    setVisibility(View.GONE);
                }
                break;
            }
        }

        /**
         * When any guard fails it returns without queuing a new tick, so the loop stays stopped
         * until something calls it again. Removing pending message 1 first keeps a single tick
         * queued even under repeated calls.
         */
        final void updateProgress() {
            if (userSeeking || !attached || getVisibility() != View.VISIBLE || playerControl == null) {
                return;
            }
            
            removeMessages(1);
            // Delay to the next whole second of playback: at 12345 ms this is 1000 - 345 = 655 ms,
            // so the next tick lands near 13000 ms.
            long millisTillNextTick = 1000 - (playerControl.getCurrentPosition() % 1000);
            if (playerControl != null) {
                seekBar.setDuration(playerControl.getDuration());
                seekBar.setCurrPlayPos(playerControl.getCurrentPosition());
                // Progress is in whole seconds, matching the max of duration / 1000 set by
                // setDuration.
                seekBar.seekBar.setProgress((int) (seekBar.currentPosition / 1000));
                if (playerControl.isPlaying()) {
                    seekBar.showPauseButton();
                } else {
                    seekBar.showPlayButton();
                }
            }
            sendEmptyMessageDelayed(1, millisTillNextTick);
        }
    }
    
    // CONSTRUCTOR
    public PlayerControlView(Context context) {
        super(context);

        initView(context);
    }

    public void setPlayerControl(PlayerControl playerControl) {
        this.playerControl = playerControl;
        // Starts the tick loop at once if the view is already attached and visible.
        controlHandler.updateProgress();
    }

    // CONSTRUCTOR
    public PlayerControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    // CONSTRUCTOR
    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setSeekBarListener(PlayerSeekBarListener l) {
        this.seekBarListener = l;
    }
    
    /**
     * control view를 숨긴다. 
     */
    public final void hide() {
        // Cancels any pending auto-hide before hiding directly.
        controlHandler.removeMessages(2);
        setVisibility(View.GONE);

    }

    /**
     * 저장 버튼 클릭 이벤트 리스너 등록
     * @param l
     */
    public void setSaveButtonClickListener(OnClickListener l) {
        saveButton.setOnClickListener(l);
    }
    
    /**
     * 저장 버튼 visibility 설정
     * @param visibility
     */
    public void setSaveButtonVisibility(int visibility) {
        saveButton.setVisibility(visibility);
    }
    
    public void setSaveButtonEnabled(boolean enabled) {
        saveButton.setEnabled(enabled);
    }
    
    /**
     * control view layout을 inflate하고, 레이아웃 컴포넌트를 멤버변수로 초기화하고, 리스너를 등록한다.
     */
    private void initView(Context context) {
        // Created before inflation so the global-layout listener and the seek bar callbacks can
        // use it.
        controlHandler = new ControlHandler();
        inflate(context, R.layout.player_controll, this);
        
        seekBar = (PlayerSeekBar) findViewById(R.id.mmplayer_controll_seekbar);
        seekBar.setListener(internalSeekBarListener);
        saveButton = (ImageView) findViewById(R.id.save_button);
        
        // Refresh the progress whenever a layout pass happens.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Each layout pass, for example after becoming visible again, restarts a tick loop
                // that stopped while hidden.
                controlHandler.updateProgress();
            }
        });
    }

    /**
     * Removing message 2 first means the view hides hideDelayMillis after the latest interaction,
     * not the first.
     */
    final void scheduleHide() {
        controlHandler.removeMessages(2);
        controlHandler.sendEmptyMessageDelayed(2, hideDelayMillis);
    }
    
    class InternalSeekBarListener implements PlayerSeekBarListener {
        
        /**
         * playing is the state before the click. A successful pause shows the play icon and
         * reports false, and a successful start shows the pause icon and reports true. A failed
         * start reports false, and a failed pause reports true. The external listener receives
         * that resulting state.
         */
        @Override
        public final void onPlayPauseRequested(PlayerSeekBar seekBar, boolean playing) {
            scheduleHide();
            if (playing) {
                if(playerControl.pause()) {
                    playing = false;
                    seekBar.showPlayButton();
                }
            } else {
                if (playerControl.start()) {
                    playing = true;
                    seekBar.showPauseButton();
                } else {
                    playing = false;
                }
            }
            
            if (seekBarListener != null) {
                seekBarListener.onPlayPauseRequested(seekBar, playing);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // updateProgress's programmatic setProgress also arrives here with fromUser false and
            // only refreshes the time text. A user drag to progress 30 seeks to 30000 ms.
            if (fromUser) {
                // Seek bar progress is in seconds; convert to milliseconds.
                int seekTo = progress * 1000;
                playerControl.seekTo(seekTo);
                PlayerControlView.this.seekBar.setCurrPlayPos(seekTo);
            }
            
            PlayerSeekBar playerSeekBar = PlayerControlView.this.seekBar;
            // Shows current and total time, for example "01:05 / 02:05".
            playerSeekBar.timeText.setText(playerSeekBar.formatTime(playerSeekBar.currentPosition) + " / "
                    + playerSeekBar.formatTime(playerSeekBar.duration));

            if (seekBarListener != null) {
                seekBarListener.onProgressChanged(seekBar, progress, fromUser);
            }
            
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels the hide so the controls stay on screen during a drag.
            controlHandler.removeMessages(2);
            userSeeking = true;
            if (seekBarListener != null) {
                seekBarListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // userSeeking must be cleared before updateProgress, or its guard would return and
            // leave the tick loop stopped.
            userSeeking = false;
            scheduleHide();
            controlHandler.updateProgress();
            if (seekBarListener != null) {
                seekBarListener.onStopTrackingTouch(seekBar);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }
}
