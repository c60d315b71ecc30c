/*
 * Compound view with a play/pause button, a SeekBar and a time label, inflated once in initView.
 * Owners register one PlayerSeekBarListener that receives both the SeekBar's change events and
 * play/pause clicks. A click reports the current playing flag, which only showPlayButton and
 * showPauseButton change. Duration and position are kept in milliseconds while the SeekBar counts
 * seconds. After each layout a posted task widens the button's touch area.
 */
package com.linecorp.multimedia.ui.fullscreen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.linecorp.multimedia.R;

import java.util.Formatter;
import java.util.Locale;

public class PlayerSeekBar extends RelativeLayout implements View.OnClickListener {

    private ImageView playPauseButton;
    SeekBar seekBar;
    TextView timeText;

    /**
     * Milliseconds; the owning control view reads both to build the time text.
     */
    long duration;
    long currentPosition;

    /**
     * Shared by formatter; formatTime clears it before each format so results do not pile up.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;
    private PlayerSeekBarListener playerListener;

    /**
     * 현재 재생 상태 여부
     */
    private boolean playing;

    /**
     * Extends SeekBar's listener so one object handles both drags and button clicks.
     */
    public static interface PlayerSeekBarListener extends SeekBar.OnSeekBarChangeListener {
        public void onPlayPauseRequested(PlayerSeekBar seekBar, boolean playing);
    }

    public PlayerSeekBar(Context context) {
        super(context);
        initView();
    }

    public PlayerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PlayerSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.player_seek_bar, this);
        playPauseButton = (ImageView) findViewById(R.id.play_pause_button);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        timeText = (TextView) findViewById(R.id.time_text_view);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        playPauseButton.setOnClickListener(this);
    }

    public void setListener(PlayerSeekBarListener listener) {
        this.playerListener = listener;
        // The same listener also receives the SeekBar's change events.
        seekBar.setOnSeekBarChangeListener(listener);
    }

    public void setDuration(long duration) {
        this.duration = duration;
        // Max is in seconds: 125400 ms gives 125, and 0 gives a max of 0.
        seekBar.setMax((int) (duration / 1000));
    }

    public void setCurrPlayPos(long currentPlayPos) {
        this.currentPosition = currentPlayPos;
    }

    public final void showPlayButton() {
        playing = false;
        playPauseButton.setImageResource(R.drawable.timeline_ad_viewer_img_play);
    }

    public final void showPauseButton() {
        playing = true;
        playPauseButton.setImageResource(R.drawable.timeline_ad_viewer_img_pause);
    }

    final String formatTime(long millis) {
        // Example: 3725000 ms gives 3725 s, so 1 hour, 2 minutes and 5 seconds, formatted as
        // "1:02:05". 65000 ms gives "01:05".
        int seconds = (int) (millis / 1000);
        int minutes = (seconds / 60) % 60;
        int hours = seconds / 3600;
        seconds = seconds % 60;
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * onLayout is where we can safely get the view's dimensions
     * and to take action based on those.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Posting defers reading the button's hit rect until this layout pass finishes; a new task
        // is posted after every layout.
        this.post(new ButtonTouchDelegate());
    }

    @Override
    public void onClick(View v) {

        if (playerListener == null) {
            return;
        }

        // Reports the state before the click; the listener performs the change and updates the
        // icon.
        if (playing) {

            playerListener.onPlayPauseRequested(this, true);

        } else {

            playerListener.onPlayPauseRequested(this, false);

        }
    }

    /**
     * play_pause_button touch 범위를 증가하도록 한다. 
     */
    class ButtonTouchDelegate implements Runnable {

        @Override
        public void run() {

            Rect delegateArea = new Rect();
            int delta = getResources().getDimensionPixelSize(R.dimen.player_seekbar_touch_deligate_size);

            // The hit rect is in the parent's coordinates and grows by delta on each side. The
            // delegate is set on the parent because the parent must route touches in the enlarged
            // area, and it replaces any delegate set earlier.
            playPauseButton.getHitRect(delegateArea);
            delegateArea.left -= delta;
            delegateArea.top -= delta;
            delegateArea.right += delta;
            delegateArea.bottom += delta;

            ((View) playPauseButton.getParent())
                    .setTouchDelegate(new TouchDelegate(delegateArea, playPauseButton));
        }
    }
}
