/*
 * Fullscreen ad player fragment that turns MMVideoFragment player callbacks into
 * VideoEventListener events for one static listener. Each start sets the playing flag and runs a
 * 200 ms progress timer that feeds PlayPositionCallback. It also schedules one onTick a second
 * later and reports onStart on the first play and onResume after that. Pauses, seek-bar drags and
 * completion stop the timer. The two action-button exits save the position into
 * LineVideoAdView.videoActivityResult and broadcast a video_player_event intent. Most listener
 * calls are posted to the fragment's Handler, and exitWithAnimation clears the listener after
 * reporting onClose.
 */
package com.linecorp.advertise.family.view.video.player;

import com.linecorp.advertise.family.runtime.ThreadPools;

import rx.Observable;
import rx.Subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.SeekBar;

import com.linecorp.advertise.family.delivery.client.model.LineAdvertiseContent;
import com.linecorp.advertise.family.view.video.LineVideoAdView;
import com.linecorp.advertise.family.view.video.VideoEventListener;
import com.linecorp.multimedia.MMPlayer;
import com.linecorp.multimedia.ui.fullscreen.MMVideoFragment;
import com.linecorp.multimedia.ui.fullscreen.PlayerSeekBar;
import com.linecorp.multimedia.ui.fullscreen.VideoActivityResult;
import com.linecorp.multimedia.util.StatefulMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * video play fragment
 */
public class VideoPlayerFragment extends MMVideoFragment<LineAdvertiseContent> {

    /**
     * Bound to the looper of the thread that constructs the fragment; posted listener calls run
     * after the current player callback returns.
     */
    private Handler handler = new Handler();

    /**
     * Stays true until the first start is reported; replay sets it back so the next start counts
     * as onStart rather than onResume.
     */
    private boolean firstPlay = true;

    /**
     * Makes sure the duration is read and reported only once per fragment.
     */
    private boolean durationSaved;

    private Subscription progressTimer;

    private Runnable progressRunnable;

    /**
     * Set on each start and cleared inside the posted pause report, so pauses are reported only
     * while playback is marked as started.
     */
    private boolean playing;

    /**
     * Static, so every instance and PlayPositionCallback share it; exitWithAnimation sets it to
     * null.
     */
    public static VideoEventListener listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.videoView.setOnStartListener(new StatefulMediaPlayer.OnStartListener() {
            @Override
            public final void onStart(MMPlayer player) {

                playing = true;
                // onSeekStart goes out before the start event only when info.startPosition is
                // negative.
                if (info.startPosition < 0) {
                    notifyStart();
                }

                // The null check stops repeated starts from stacking timers; stopProgressTimer
                // resets the field so a later start can create a new one.
                if (progressTimer == null) {
                    progressTimer = Observable.interval(200L, TimeUnit.MILLISECONDS, ThreadPools.mainThread())
                            .doOnNext(new PlayPositionCallback(VideoPlayerFragment.this))
                            .subscribe();
                }

                // 1초 후 한 번 tick 을 알린다.
                progressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onTick();
                        }
                    }
                };
                // Every start posts a new tick, and the field is overwritten each time, so onPause
                // can remove only the most recent one.
                handler.postDelayed(progressRunnable, 1000);

                // onStart is posted even without a listener and checks for one when it runs;
                // onResume is posted only if a listener exists at call time.
                if (firstPlay) {
                    firstPlay = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStart(getPlaybackPosition());
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResume(getPlaybackPosition());
                            }
                        });
                    }
                }
            }
        });

        this.videoView.setOnPauseListener(new StatefulMediaPlayer.OnPauseListener() {
            @Override
            public final void onPause(MMPlayer player) {
                // A player pause reports onPause through showLoadErrorDialog, which posts only
                // while playing is set, and then stops progress updates.
                showLoadErrorDialog();
                stopProgressTimer();
            }
        });
        this.playerControlView.setSeekBarListener(new PlayerSeekBarHandler());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the fragment reports the same pause and also cancels the pending tick, so it
        // does not fire after this point.
        showLoadErrorDialog();

        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
        stopProgressTimer();
    }

    @Override
    public final void forcePauseAndFinish() {
        // The position is saved and broadcast before the superclass pauses and finishes; onPause
        // is posted only if the player is already not playing.
        setActivityResult();
        sendEventBroadcast(getActivity(), PlayerAction.ACTION_BUTTON_CLICK_WHILE_PLAYING);
        if (!this.videoView.isPlaying()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPause(getPlaybackPosition());
                    }
                }
            });
        }
        super.forcePauseAndFinish();
    }

    @Override
    public final void forcePauseAndClose() {
        setActivityResult();
        // Saves and broadcasts the position with the after-finish action before the superclass
        // pauses and closes.
        sendEventBroadcast(getActivity(), PlayerAction.ACTION_BUTTON_CLICK_AFTER_PLAY_FINISH);
        super.forcePauseAndClose();
    }

    @Override
    public final boolean isFunctionBtnReady() {
        return true;
    }

    @Override
    public final void replay() {
        super.replay();
        // Resetting firstPlay makes the next start callback report onStart again, and onSeekStart
        // goes out right away.
        firstPlay = true;
        notifyStart();

    }

    @Override
    public final void onPlaybackCompleted() {
        super.onPlaybackCompleted();

        // The listener hears of completion through onComplete, and progress updates stop afterwards.
        if (listener != null) {
            getPlaybackPosition();
            listener.onComplete();
        }

        stopProgressTimer();
    }

    @Override
    public final void onPlaybackStarted() {
        super.onPlaybackStarted();

        // 처음 재생일 때만 Duration 저장
        if(!durationSaved) {
            durationSaved = true;
            // The duration read from the video view is stored in info and then sent to the
            // listener through onSkip.
            info.duration = videoView.getDuration();
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSkip(info.duration);
                    }
                });
            }
        }
    }

    @Override
    public final void showLoadingUi() {
        super.showLoadingUi();
    }

    @Override
    public final boolean onLoadError(Exception error) {
        // onError is posted with the current position, and the superclass still decides the return
        // value.
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(getPlaybackPosition());
                }
            });
        }
        return super.onLoadError(error);
    }

    private void sendEventBroadcast(Context context, PlayerAction action) {
        // The intent carries the action's name under event and the playback position under
        // seek_position, and PlayerAction.fromName can turn that name back into a constant.
        Intent intent = new Intent("video_player_event");
        intent.putExtra("event", action.name());
        intent.putExtra("seek_position", getPlaybackPosition());
        context.sendBroadcast(intent);
    }

    @Override
    public final void exitWithAnimation() {
        // onClose is sent first, then the result is saved and the static listener cleared, so no
        // instance sends it further events.
        if (listener != null) {
            listener.onClose();
        }
        setActivityResult();
        listener = null;
        super.exitWithAnimation();
    }

    private void setActivityResult() {
        // Writes the current position into videoState and publishes a new VideoActivityResult
        // through the static LineVideoAdView field.
        this.videoState.seekPosition = getPlaybackPosition();
        LineVideoAdView.videoActivityResult = new VideoActivityResult(info, videoState);
    }

    @Override
    public final int getStartPosition() {
        // Playback resumes from info.seekPosition.
        return this.info.seekPosition;
    }

    private void showLoadErrorDialog() {
        if (listener != null) {
            // The playing flag is cleared only when the posted runnable runs, together with the
            // onPause report.
            if (playing) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        playing = false;
                        listener.onPause(getPlaybackPosition());
                    }
                });
            }
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onSeekStart(getPlaybackPosition());
        }
    }

    private void stopProgressTimer() {
        // Does nothing when no timer is active, and nulls the field so onStart or
        // onStopTrackingTouch can create a fresh one.
        if (progressTimer != null && !progressTimer.isUnsubscribed()) {
            progressTimer.unsubscribe();
            progressTimer = null;
        }
    }

    class PlayerSeekBarHandler implements PlayerSeekBar.PlayerSeekBarListener {

        @Override
        public final void onPlayPauseRequested(PlayerSeekBar seekbar, boolean isPlay) {
            // The play or pause request only switches the controls between the playing and paused
            // UI.
            if (isPlay) {
                showPlayingUi();
            } else {
                showPausedUi();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 드래거가 시작될 때 더 이상의 광고 진행 상황이 실행되지 않게 정지시킨다.
            stopProgressTimer();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // 위치가 변경되고 터칭이 종료되었을 때 SeekBar 값을 기준으로 광고 진행 상황이 다시 실행되게 한다.
            notifyStart();
            // After a drag, onSeekStart reports the new position, and a new 200 ms timer restarts
            // progress updates if none is running.
            if (progressTimer == null) {
                progressTimer = Observable.interval(200L, TimeUnit.MILLISECONDS, ThreadPools.mainThread())
                        .doOnNext(new PlayPositionCallback(VideoPlayerFragment.this))
                        .subscribe();
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    }
}
