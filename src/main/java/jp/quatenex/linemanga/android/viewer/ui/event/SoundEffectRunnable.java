/*
 * Plays queued sound effects back to back on the view's soundEffectPlayer. Each run loads the head
 * item and starts it once prepared. The completion listener removes that item and posts the next
 * run after the next item's duration, so each gap counts from the end of the previous sound.
 * EventPlayer supplies a fresh player before the first run.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

import android.media.MediaPlayer;

import jp.quatenex.linemanga.android.viewer.ui.linemangaview.MultiTouchImageView;

public class SoundEffectRunnable extends BaseEventRunnable
{

    MultiTouchImageView view;

    public SoundEffectRunnable()
    {
    }

    /**
     * Clears scrollPending and releases the players only if no other event type is still pending.
     */
    public final void stopSound()
    {
        view.scrollPending = false;
        if (!view.hasPendingWork())
        {
            view.releasePlayer();
        }
    }

    @Override
    public void run()
    {
        try
        {
            if (items.size() != 0)
            {
                String s = items.get(0).path;
                // reset returns the player to its idle state so setDataSource can be called again
                // for each item.
                view.soundEffectPlayer.reset();
                view.soundEffectPlayer.setDataSource(s);
                view.soundEffectPlayer.prepareAsync();
                view.soundEffectPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaplayer)
                    {
                        view.soundEffectPlayer.start();
                    }
                });
                view.soundEffectPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mediaplayer)
                    {
                        // Items leave the queue only when their sound completes, unlike
                        // BgmRunnable, which drops them right away.
                        items.remove(0);
                        if (items.size() == 0)
                        {
                            stopSound();
                        } else
                        {
                            int i = (int)items.get(0).duration;
                            view.postDelayed(SoundEffectRunnable.this, i);
                        }
                    }
                });
            }
        }
        catch (Exception exception)
        {
            // A failure loading any item ends the whole queue.
            stopSound();
        }
    }
}
