/*
 * Animator listener that, when the closing animation ends, finishes the activity and then either
 * hands the view's prepared player to the manager's pool or pauses the view.
 */
package com.linecorp.multimedia.ui;

import android.animation.Animator;
import android.app.Activity;

import com.linecorp.multimedia.util.StatefulMediaPlayer;

public class FullSizeVideoViewManager$1
implements Animator.AnimatorListener {
    final FullSizeVideoViewManager val$manager;
    final Activity val$activity;
    final boolean val$releaseToPool;

    public FullSizeVideoViewManager$1(FullSizeVideoViewManager fullSizeVideoViewManager, Activity activity, boolean bl) {
        this.val$manager = fullSizeVideoViewManager;
        this.val$activity = activity;
        this.val$releaseToPool = bl;
    }

    public void onAnimationEnd(Animator animator) {
        this.val$activity.finish();
        // Zero for both resource ids requests no enter or exit animation for this finish.
        this.val$activity.overridePendingTransition(0, 0);
        if (this.val$manager.videoView == null) {
            return;
        }
        // A player is detached only when releaseToPool is set and the view is prepared; in every
        // other case the view is just paused.
        if (this.val$releaseToPool && this.val$manager.videoView.isPrepared()) {
            // hand the player over to the pool so it can be reused
            StatefulMediaPlayer statefulMediaPlayer = this.val$manager.videoView.detachPlayer();
            // When the pool accepts the player, it is also recorded as the spare, which the
            // manager's ReleaseKeptPlayerRunnable later releases.
            if (this.val$manager.playerPool.release(statefulMediaPlayer)) {
                this.val$manager.playerPool.setSpare(statefulMediaPlayer);
            }
            return;
        }
        this.val$manager.videoView.pause();
    }

    public void onAnimationCancel(Animator animator) {
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationStart(Animator animator) {
    }
}
