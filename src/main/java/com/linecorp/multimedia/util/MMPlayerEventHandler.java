/*
 * Delivers player events to the listener fields on the looper given at construction, and drives
 * play-position tracking. startPlayPositionTracking stores target positions and an interval.
 * schedulePositionUpdates then compares the player's current position with each target and posts
 * itself again as a delayed MSG_POSITION_UPDATE until playback passes the last target. Messages 1
 * and 2 also restart that tracking. Tracking fields are read and written under the handler's own
 * lock, while the listener fields are plain public fields. clearListeners drops all of them and
 * the player, which stops further tracking.
 */
package com.linecorp.multimedia.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.linecorp.multimedia.MMPlayer;

public class MMPlayerEventHandler extends Handler {

    /**
     * Differs from codes 1 to 6 in handleMessage, so removeMessages on it clears only pending
     * position ticks.
     */
    private static final int MSG_POSITION_UPDATE = 911;
    public MMPlayer.OnPreparedListener preparedListener;
    public MMPlayer.OnSeekCompleteListener seekCompleteListener;
    public MMPlayer.OnErrorListener errorListener;
    public MMPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    public MMPlayer.OnCompletionListener completionListener;
    public MMPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private MMPlayer.OnPlayPositionListener playPositionListener;

    private MMPlayer player;
    private long[] playPositions;
    /**
     * Both defaults are replaced by the values set in startPlayPositionTracking.
     */
    private long positionInterval = 1000; // 1 sec
    private long positionTolerance = 500; // 0.5 sec

    public MMPlayerEventHandler(MMPlayer player, Looper looper) {
        super(looper);

        this.player = player;
    }

    public final void clearListeners() {
        preparedListener = null;
        seekCompleteListener = null;
        errorListener = null;
        bufferingUpdateListener = null;
        completionListener = null;
        videoSizeChangedListener = null;
        playPositionListener = null;
        player = null;
    }

    public final void startPlayPositionTracking(long[] positions,
                                         long interval,
                                         MMPlayer.OnPlayPositionListener playPositionListener) {
        synchronized (this) {
            positionInterval = interval;
            // With an interval of 1000 the tolerance is 500, so a target at 3000 matches positions
            // 2501 to 3499, both bounds excluded.
            positionTolerance = interval / 2;

            playPositions = positions;
            this.playPositionListener = playPositionListener;

            schedulePositionUpdates();
        }
    }


    public final void schedulePositionUpdates() {

        MMPlayer.OnPlayPositionListener playPositionListener;
        long[] playPositions;
        long interval;
        long tolerance;
        MMPlayer player;
        // Copies the tracking fields under the lock, then works from the copies outside it, so
        // listener callbacks never run while the handler's lock is held.
        synchronized (this) {

            playPositionListener = this.playPositionListener;
            playPositions = this.playPositions;
            interval = positionInterval;
            tolerance = positionTolerance;
            player = this.player;

            // Nothing is posted here, so once stopped, tracking resumes only when this method is
            // called again, for example by messages 1 or 2.
            if (playPositionListener == null
                    || playPositions == null
                    || player == null
                    || !player.isPlaying()
                    || interval <= 0) {
                return;
            }
        }

        // Drops any tick already queued so that repeated calls do not stack parallel update loops.
        removeMessages(MSG_POSITION_UPDATE);
        long position = player.getCurrentPosition();

        long maxPosition = 0;
        for (int i = 0; i < playPositions.length; i++) {

            // Every matching target fires the listener, so targets closer together than the
            // tolerance can fire it more than once in one tick.
            if (position > playPositions[i] - tolerance
                    && position < playPositions[i] + tolerance) {
                playPositionListener.onPlayPosition(player, position);
            }

            if (maxPosition < playPositions[i]) {
                maxPosition = playPositions[i];
            }
        }

        // Rescheduling stops once the position reaches the largest target. An empty target array
        // leaves the maximum at 0, so no tick is posted.
        if (position < maxPosition) {
            // Aligns the next tick to the next multiple of the interval: at 2300 with interval
            // 1000 the delay is 700. At 2700 it would be 300, which is below the tolerance of 500,
            // so 1000 is added and the delay becomes 1300.
            long repeatTime = interval - position % interval;
            if (repeatTime < tolerance) { // prepare next schedule.
                repeatTime += interval;
            }

            sendEmptyMessageDelayed(MSG_POSITION_UPDATE, repeatTime);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_POSITION_UPDATE:
                schedulePositionUpdates();
                break;
            // Notifies the prepared listener, then starts position tracking for the new media.
            case 1:
                if (preparedListener != null) {
                    preparedListener.onPrepared(player);
                }

                schedulePositionUpdates();
                break;
            case 2:

                schedulePositionUpdates();
                break;
            case 5:
                if (errorListener != null) {
                    errorListener.onError(player, (Exception) msg.obj);
                }
                break;
            case 4:
                if (bufferingUpdateListener != null) {
                    bufferingUpdateListener.onBufferingUpdate(player, msg.arg1);
                }
                break;
            case 3:
                if (completionListener != null)
                    completionListener.onCompletion(player);
                break;
            case 6:
                if (videoSizeChangedListener != null) {
                    videoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
                }
                break;
        }
    }
}
