/*
 * Plays queued background-music events one after another on the view's animationPlayer.
 * EventPlayer fills items, sets view, and posts the first run after the first item's startTime.
 * Each run starts loading the head item's audio, records a start position once it is prepared, and
 * reposts itself after the next item's duration. When the queue runs out or a step throws, control
 * passes to stopBgm.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

import android.media.MediaPlayer;

import jp.quatenex.linemanga.android.viewer.ui.linemangaview.HorizontalLineMangaImagesView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.MultiTouchImageView;

public class BgmRunnable extends BaseEventRunnable
{

    /**
     * Set by EventPlayer before the first post. Its players and flags are shared with the other
     * event runnables.
     */
    MultiTouchImageView view;

    public BgmRunnable()
    {
    }

    /**
     * Clears animationPending 500 ms later. The players are released only if no other event type is
     * still pending.
     */
    private void stopBgm()
    {
        view.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                view.animationPending = false;
                if (!view.hasPendingWork())
                {
                    view.releasePlayer();
                }
            }
        }, 500L);
    }

    @Override
    public void run()
    {
        try
        {
            // An empty queue at run time goes straight to the stop path.
            if (items.size() == 0)
            {
                stopBgm();
            } else
            {
                String s = items.get(0).path;
                int j = (int)items.get(0).duration;
                int i = view.getPlayingPosition();
                int index;
                if (view instanceof HorizontalLineMangaImagesView)
                {
                    index = view.imageList.indexAtX(i);
                } else
                {
                    index = view.imageList.indexAtY(i);
                }
                // The recorded start position is the image index at the playing position, shifted
                // by the item's duration: backward for horizontal views, forward otherwise. For
                // example, index 4 with duration 2 gives 2 horizontally and 6 vertically.
                final int k = view instanceof HorizontalLineMangaImagesView ? index - j : index + j;
                view.animationPlayer.reset();
                view.animationPlayer.setDataSource(s);
                view.animationPlayer.prepareAsync();
                view.animationPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaplayer)
                    {
                        view.animationPlayer.start();
                        view.bgmStartPosition = k;
                    }
                });
                // The head item is dropped as soon as the asynchronous prepare is requested, so
                // the next item's delay counts from this run rather than from playback start.
                items.remove(0);
                if (items.size() == 0)
                {
                    stopBgm();
                } else
                {
                    int delay = (int)items.get(0).duration;
                    view.postDelayed(this, delay);
                }
            }
        }
        catch (Exception exception)
        {
            // Any failure, such as setDataSource rejecting a path, abandons the rest of the queue.
            stopBgm();
        }
    }
}
