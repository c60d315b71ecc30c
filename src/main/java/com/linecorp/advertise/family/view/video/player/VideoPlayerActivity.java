package com.linecorp.advertise.family.view.video.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.linecorp.advertise.family.R;
import com.linecorp.multimedia.ui.LineVideoView;
import com.linecorp.multimedia.ui.fullscreen.MMVideoFragment;

import java.io.Serializable;

/**
 * video play activity
 */
public class VideoPlayerActivity extends FragmentActivity {

    private MMVideoFragment playerFragment;

    /**
     * Creates the intent.
     *
     * @param context the context
     * @param url the video url
     * @param videoInfo the video info
     * @param title the video title
     * @param videoView the videoView
     * @param orientation the orientation
     * @param currentPosition the currentPosition
     * @return the intent
     */
    public static Intent createIntent(Context context, String url, Serializable videoInfo, String title, LineVideoView videoView, String orientation, int currentPosition) {
        // The Intent is built by MMVideoFragment, with this activity as its target class.
        return MMVideoFragment.createIntent(context, url, videoInfo, title, videoView, orientation, currentPosition, VideoPlayerActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_ad_player_layout);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // commit is asynchronous, so the fragment is not yet attached when onCreate returns.
        playerFragment = new VideoPlayerFragment();
        fragmentTransaction.add(R.id.video_ad_player_layout, playerFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back presses go to the fragment's exit animation. super.onBackPressed is not called, so
        // the default finish does not happen here.
        playerFragment.exitWithAnimation();
    }
}
