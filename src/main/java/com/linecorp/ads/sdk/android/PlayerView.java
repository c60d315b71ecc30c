/*
 * Plays one video full screen in landscape and reports how it ended to the activity that started
 * it. onCreate reads the video url, two callback names and debug from the intent, and builds a
 * black FrameLayout holding a centred VideoView. It also prepares a play image and a bottom Close
 * bar that are not yet on screen. isPlay is shared by the prepare, completion and touch handlers.
 * Preparing starts playback, each finished tap toggles pause and play while adding or removing the
 * overlays, and completion or Close finishes with a result bundle.
 */
package com.linecorp.ads.sdk.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

public class PlayerView extends Activity {

	private final boolean SDK_DEBUG = false;
	public boolean debug = false;

	/**
	 * Passed to setResult here as the result code; Offerwall compares its requestCode against the
	 * same constant.
	 */
	static final int PLAYER_VIEW_CODE = 1;

	VideoView videoview;
	FrameLayout layout;
	ImageView imgPlay;
	TextView btnCloseView;
	/**
	 * True while the video runs; decides whether a tap pauses or resumes, and stops a second
	 * prepare from restarting playback.
	 */
	boolean isPlay = false;

	ProgressDialog pd;

	String successCallback;
	String errorCallback;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// The back key is swallowed while the video is shown
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only the back key's down event is consumed, so back cannot close the player; every
			// other key passes through.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fullscreen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, which comes later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Close bar height is 32 density-independent pixels converted to screen pixels: density
		// 1.5 gives 48 and 2.0 gives 64, and the cast truncates any fraction.
		int height = (int) (dm.density * 32);

		Intent intent = getIntent();

		// intent receiver
		// PARAM url, successCallback, errorCallback, debug
		String url = intent.getStringExtra("url");
		this.successCallback = intent.getStringExtra("successCallback");
		this.errorCallback = intent.getStringExtra("errorCallback");
		this.debug = intent.getBooleanExtra("debug", false);

		layout = new FrameLayout(this);

		layout.setBackgroundColor(Color.BLACK);
		videoview = new VideoView(this);

		FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		videoParams.gravity = Gravity.CENTER;

		videoview.setLayoutParams(videoParams);

		layout.addView(videoview);

		// play button
		imgPlay = new ImageView(this);
		imgPlay.setScaleType(ImageView.ScaleType.CENTER);
		BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imgPlay);
		bitmapWorkerTask.execute("https://ads.example/img/btn_play_android.png");

		FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, height);
		btnParams.gravity = Gravity.BOTTOM;

		// close button
		btnCloseView = new TextView(this);
		// ARGB colours with alpha 0xEE: a nearly opaque white bar with nearly opaque dark grey
		// text.
		btnCloseView.setBackgroundColor(0xEEFFFFFF);
		btnCloseView.setTextColor(0xEE222222);
		btnCloseView.setTextSize(16);
		btnCloseView.setText("Close");
		btnCloseView.setGravity(Gravity.CENTER);

		btnCloseView.setLayoutParams(btnParams);

		setContentView(layout);

		try {
			// isPlay is still false on a fresh activity, so the video uri is set and pd is shown
			// unless setVideoURI throws; onPrepared dismisses pd once the video is ready.
			if (!isPlay) {
				videoview.setVideoURI(Uri.parse(url));
				pd = new ProgressDialog(this);
				pd.setMessage("Loading...");
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

				pd.show();
			}
		} catch (Exception e) {
			Util.debug(debug, "Video Exception");
		}

		// Close returns result "false", which Offerwall maps to errorCallback; both callback names
		// go back unchanged so Offerwall knows which to call.
		btnCloseView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				Util.debug(SDK_DEBUG, "");

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("operation", "playerview");
				bundle.putString("result", "false");
				bundle.putString("successCallback", successCallback);
				bundle.putString("errorCallback", errorCallback);
				intent.putExtras(bundle);

				setResult(PLAYER_VIEW_CODE, intent);
				finish();
			}
		});

		videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				Util.debug(SDK_DEBUG, "");

				// The guard keeps a later prepare from restarting playback once isPlay is set; pd
				// is dismissed either way.
				if (!isPlay) {
					layout.removeView(imgPlay);
					layout.removeView(btnCloseView);
					videoview.start();
					isPlay = true;
				}

				pd.dismiss();
			}
		});

		videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {

				Util.debug(SDK_DEBUG, "");

				// Playback to the end puts the overlays back, returns result "true" so Offerwall
				// calls successCallback, and closes the activity.
				videoview.pause();

				isPlay = false;
				layout.addView(imgPlay);
				layout.addView(btnCloseView);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("operation", "playerview");
				bundle.putString("result", "true");
				bundle.putString("successCallback", successCallback);
				bundle.putString("errorCallback", errorCallback);

				intent.putExtras(bundle);

				setResult(PLAYER_VIEW_CODE, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Util.debug(SDK_DEBUG, "");

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Util.debug(SDK_DEBUG, "");
			break;

		case MotionEvent.ACTION_MOVE:
			Util.debug(SDK_DEBUG, "");
			break;

		case MotionEvent.ACTION_UP:
			Util.debug(SDK_DEBUG, "");

			// A tap ending while playing pauses and fades the play image and Close bar in to 80%
			// opacity over 100 ms; setFillAfter keeps that opacity after the animation ends.
			if (isPlay) {
				Util.debug(SDK_DEBUG, "");

				videoview.pause();

				isPlay = false;

				AlphaAnimation ap1 = new AlphaAnimation(0, 0.8f);
				ap1.setDuration(100);
				ap1.setFillAfter(true);
				ap1.setFillEnabled(true);

				imgPlay.startAnimation(ap1);
				layout.addView(imgPlay);

				AlphaAnimation ap2 = new AlphaAnimation(0, 0.8f);
				ap2.setDuration(100);
				ap2.setFillAfter(true);
				ap2.setFillEnabled(true);
				btnCloseView.startAnimation(ap2);
				layout.addView(btnCloseView);

			} else {
				// A tap ending while paused resumes playback and takes both overlays off the
				// layout.
				Util.debug(SDK_DEBUG, "");

				videoview.start();
				isPlay = true;

				AlphaAnimation ap1 = new AlphaAnimation(0.8f, 0);
				ap1.setDuration(100);
				ap1.setFillAfter(true);
				ap1.setFillEnabled(true);

				imgPlay.startAnimation(ap1);
				layout.removeView(imgPlay);

				AlphaAnimation ap2 = new AlphaAnimation(0.8f, 0);
				ap2.setDuration(100);
				ap2.setFillAfter(true);
				ap2.setFillEnabled(true);
				btnCloseView.startAnimation(ap2);
				layout.removeView(btnCloseView);
			}

			break;
		case MotionEvent.ACTION_CANCEL:
			Util.debug(SDK_DEBUG, "");
			break;
		}

		// Every touch that reaches the activity, including DOWN, MOVE and CANCEL, is reported as
		// handled.
		return true;
	}
}
