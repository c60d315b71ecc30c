/*
 * Maps scroll positions to the events attached to images and plays those events when the view
 * lands on that position. buildEvents must run first; it rebuilds eventsByPosition from the image
 * list. scheduleEvents then runs playEvents 200 ms later. playEvents checks that the view sits
 * exactly on the chosen coordinate, resolves each event's media path, splits the events by type,
 * and hands each group to its own runnable, setting a pending flag on the view per group. The
 * state involved is the single static instance plus the view's players and pending flags, which
 * the runnables clear as their queues finish.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.HorizontalLineMangaImagesView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageEventItem;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageItem;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageList;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.MultiTouchImageView;
import jp.quatenex.linemanga.android.viewer.ui.linemangaview.VerticalLineMangaImagesView;

public class EventPlayer
{

    /**
     * Created lazily by getInstance and dropped by reset. Every caller of getInstance shares its
     * map and currentPosition.
     */
    private static EventPlayer instance;
    /**
     * The key is a pixel coordinate in the view's image layout, and the value lists the events
     * that fire there. For horizontal views the value is the image item's own events list, not a
     * copy.
     */
    public Map<Integer, List<LineMangaImageEventItem>> eventsByPosition = new HashMap<Integer, List<LineMangaImageEventItem>>();
    /**
     * Coordinate whose events playEvents last dispatched. It is -1 until the first dispatch.
     */
    public int currentPosition = -1;

    /**
     * Builds the instance on first use. After reset, the next call builds a fresh one with an
     * empty map and currentPosition of -1.
     */
    public static EventPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new EventPlayer();
        }
        return instance;
    }

    /**
     * The dispatch step that scheduleEvents queues. It does nothing while the view reports pending
     * work or when no events are mapped.
     */
    private void playEvents(MultiTouchImageView view)
    {
        if (!view.hasPendingWork() && eventsByPosition != null && eventsByPosition.size() != 0)
        {
            // Horizontal views use the largest key and other views the smallest. The view must sit
            // exactly on that coordinate or nothing plays. For example, with keys {0, 720, 1440} a
            // horizontal view fires only when imageBounds.left is 1440.
            int position = getEventPosition(view instanceof HorizontalLineMangaImagesView);
            int index;
            if (view instanceof HorizontalLineMangaImagesView)
            {
                if (view.imageBounds.left != position)
                {
                    return;
                }
                index = view.imageList.indexAtX(position);
            } else if (view instanceof VerticalLineMangaImagesView)
            {
                if (view.imageBounds.top != position)
                {
                    return;
                }
                index = view.imageList.indexAtY(position);
            } else
            {
                index = 0;
            }
            // One list per event type, so each type gets its own runnable and its own pending
            // flag.
            List<LineMangaImageEventItem> frameEvents = new ArrayList<LineMangaImageEventItem>();
            List<LineMangaImageEventItem> fadeEvents = new ArrayList<LineMangaImageEventItem>();
            List<LineMangaImageEventItem> soundEvents = new ArrayList<LineMangaImageEventItem>();
            List<LineMangaImageEventItem> bgmEvents = new ArrayList<LineMangaImageEventItem>();
            // If the position has no mapped list, the dispatch ends without touching any flag or
            // currentPosition.
            List<LineMangaImageEventItem> events = eventsByPosition.get(position);
            if (events != null)
            {
                // Resolve each event's media path and sort it by type
                for (int i = 0; i < events.size(); i++)
                {
                    // The frame or sound number is the event's index within its page's events, as
                    // loadEvents requested it. An event whose path lookup returns null is dropped.
                    LineMangaImageEventItem eventItem = events.get(i);
                    int eventIndex = view.imageList.getItem(index).events.indexOf(eventItem);
                    if (EventPlayer$EventType.FRAME_ANIMATION.value.equals(eventItem.type))
                    {
                        LineMangaImage.getInstance();
                        // Frame and fade events resolve through getAnimationPath, keyed by title,
                        // page count, image index and the event's index on that image.
                        String s = LineMangaImage.getAnimationPath(view.imageList.title, view.imageList.pageCount, index, eventIndex);
                        if (s != null)
                        {
                            eventItem.path = s;
                            frameEvents.add(eventItem);
                        }
                    } else if (EventPlayer$EventType.FADE_ANIMATION.value.equals(eventItem.type))
                    {
                        LineMangaImage.getInstance();
                        String s = LineMangaImage.getAnimationPath(view.imageList.title, view.imageList.pageCount, index, eventIndex);
                        if (s != null)
                        {
                            eventItem.path = s;
                            fadeEvents.add(eventItem);
                        }
                    } else if (EventPlayer$EventType.SOUND_EFFECT.value.equals(eventItem.type))
                    {
                        LineMangaImage.getInstance();
                        String s = LineMangaImage.getSoundEffectPath(view.imageList.title, view.imageList.pageCount, index, eventIndex);
                        if (s != null)
                        {
                            eventItem.path = s;
                            soundEvents.add(eventItem);
                        }
                    } else if (EventPlayer$EventType.BGM.value.equals(eventItem.type))
                    {
                        LineMangaImage.getInstance();
                        // BGM events share the sound-effect path lookup with sound effects; only
                        // their runnable differs.
                        String s = LineMangaImage.getSoundEffectPath(view.imageList.title, view.imageList.pageCount, index, eventIndex);
                        if (s != null)
                        {
                            eventItem.path = s;
                            bgmEvents.add(eventItem);
                        }
                    }
                }
                // Frame events drive imagePending, fades drive soundPending, sound effects drive
                // scrollPending and BGM drives animationPending. Each non-empty group sets its
                // flag before posting, and an empty group clears it. The runnables clear their
                // flag when their queue ends and call releasePlayer only when hasPendingWork
                // reports nothing left.
                if (frameEvents.size() > 0)
                {
                    view.imagePending = true;
                    if (view instanceof HorizontalLineMangaImagesView)
                    {
                        // This runnable reads its queue from frameItems, not from the inherited
                        // items list.
                        HorizontalFrameEventRunnable runnable = new HorizontalFrameEventRunnable();
                        runnable.view = (HorizontalLineMangaImagesView)view;
                        if (frameEvents.size() == 0)
                        {
                            runnable.view.imagePending = false;
                            if (!runnable.view.hasPendingWork())
                            {
                                runnable.view.releasePlayer();
                            }
                        } else
                        {
                            runnable.frameItems = frameEvents;
                            // The first item's startTime is the initial delay. Later items are
                            // spaced by their own duration inside the runnable.
                            int delay = (int)runnable.frameItems.get(0).startTime;
                            runnable.view.postDelayed(runnable, delay);
                        }
                    } else if (view instanceof VerticalLineMangaImagesView)
                    {
                        VerticalFrameEventRunnable runnable = new VerticalFrameEventRunnable();
                        runnable.imagesView = (VerticalLineMangaImagesView)view;
                        if (frameEvents.size() == 0)
                        {
                            runnable.imagesView.imagePending = false;
                            if (!runnable.imagesView.hasPendingWork())
                            {
                                runnable.imagesView.releasePlayer();
                            }
                        } else
                        {
                            runnable.items = frameEvents;
                            int delay = (int)frameEvents.get(0).startTime;
                            runnable.imagesView.postDelayed(runnable, delay);
                        }
                    }
                } else
                {
                    view.imagePending = false;
                }
                if (fadeEvents.size() > 0)
                {
                    view.soundPending = true;
                    if (view instanceof HorizontalLineMangaImagesView)
                    {
                        HorizontalFadeEventRunnable runnable = new HorizontalFadeEventRunnable();
                        runnable.view = (HorizontalLineMangaImagesView)view;
                        if (fadeEvents.size() == 0)
                        {
                            runnable.view.soundPending = false;
                            if (!runnable.view.hasPendingWork())
                            {
                                runnable.view.releasePlayer();
                            }
                        } else
                        {
                            // Fade runnables consume the inherited items list.
                            runnable.items = fadeEvents;
                            int delay = (int)runnable.items.get(0).startTime;
                            runnable.view.postDelayed(runnable, delay);
                        }
                    } else if (view instanceof VerticalLineMangaImagesView)
                    {
                        VerticalFadeEventRunnable runnable = new VerticalFadeEventRunnable();
                        runnable.view = (VerticalLineMangaImagesView)view;
                        if (fadeEvents.size() == 0)
                        {
                            runnable.view.soundPending = false;
                            if (!runnable.view.hasPendingWork())
                            {
                                runnable.view.releasePlayer();
                            }
                        } else
                        {
                            runnable.items = fadeEvents;
                            int delay = (int)runnable.items.get(0).startTime;
                            runnable.view.postDelayed(runnable, delay);
                        }
                    }
                } else
                {
                    view.soundPending = false;
                }
                if (soundEvents.size() > 0)
                {
                    view.scrollPending = true;
                    SoundEffectRunnable runnable = new SoundEffectRunnable();
                    runnable.view = view;
                    // The null check guarantees a player exists for isPlaying and release. Any
                    // playing sound effect or BGM is stopped, and a fresh idle soundEffectPlayer
                    // replaces the old one before the runnable loads into it.
                    if (runnable.view.soundEffectPlayer == null)
                    {
                        runnable.view.soundEffectPlayer = new MediaPlayer();
                    }
                    runnable.items = soundEvents;
                    if (runnable.view.soundEffectPlayer.isPlaying())
                    {
                        runnable.view.soundEffectPlayer.stop();
                    }
                    if (runnable.view.animationPlayer != null && runnable.view.animationPlayer.isPlaying())
                    {
                        runnable.view.animationPlayer.stop();
                    }
                    runnable.view.soundEffectPlayer.release();
                    runnable.view.soundEffectPlayer = null;
                    runnable.view.soundEffectPlayer = new MediaPlayer();
                    int delay = (int)runnable.items.get(0).startTime;
                    runnable.view.postDelayed(runnable, delay);
                } else
                {
                    view.scrollPending = false;
                }
                if (bgmEvents.size() > 0)
                {
                    view.animationPending = true;
                    BgmRunnable runnable = new BgmRunnable();
                    runnable.view = view;
                    // Same stop-and-replace sequence as for sound effects, applied to
                    // animationPlayer, which BgmRunnable plays through.
                    if (runnable.view.animationPlayer == null)
                    {
                        runnable.view.animationPlayer = new MediaPlayer();
                    }
                    // Cleared here until BgmRunnable's first prepared callback writes a new start
                    // position.
                    runnable.view.bgmStartPosition = 0;
                    runnable.items = bgmEvents;
                    if (runnable.view.soundEffectPlayer != null && runnable.view.soundEffectPlayer.isPlaying())
                    {
                        runnable.view.soundEffectPlayer.stop();
                    }
                    if (runnable.view.animationPlayer.isPlaying())
                    {
                        runnable.view.animationPlayer.stop();
                    }
                    runnable.view.animationPlayer.release();
                    runnable.view.animationPlayer = null;
                    runnable.view.animationPlayer = new MediaPlayer();
                    int delay = (int)runnable.items.get(0).startTime;
                    runnable.view.postDelayed(runnable, delay);
                } else
                {
                    view.animationPending = false;
                }
                // Recorded whenever the position had a mapped list, even if every path lookup
                // returned null and nothing was posted.
                currentPosition = position;
            }
        }
    }

    /**
     * Drops the shared instance, and with it the event map and currentPosition.
     */
    public static void reset()
    {
        instance = null;
    }

    /**
     * Finds the minimum key (kept in j) and the maximum key in one pass over the key set. An empty
     * map returns 0. Because max starts at 0, a map holding only negative keys reports 0 as its
     * largest.
     */
    public final int getEventPosition(boolean flag)
    {
        int j = 0;
        if (eventsByPosition.size() > 0)
        {
            int max = 0;
            j = Integer.MAX_VALUE;
            for (Integer key : eventsByPosition.keySet())
            {
                int k = key;
                if (k > max)
                {
                    max = k;
                }
                // Keeps j as the running minimum: k is replaced by j whenever j is not larger. For
                // keys 300, 40, 120, j goes 300, 40, 40 while max ends at 300.
                if (k >= j)
                {
                    k = j;
                }
                j = k;
            }

            // Largest position when flag is set, smallest otherwise
            if (flag)
            {
                j = max;
            }
        }
        return j;
    }

    /**
     * Clears and refills eventsByPosition. Horizontal views key each image that has events by its
     * left edge; vertical views key each event separately. Any other view type leaves the map
     * empty. The same index i is used into images and into view.imageList, so both must list the
     * same images in the same order.
     */
    public final void buildEvents(LineMangaImageList images, MultiTouchImageView view)
    {
        eventsByPosition.clear();
        if (view instanceof HorizontalLineMangaImagesView)
        {
            HorizontalLineMangaImagesView horizontalView = (HorizontalLineMangaImagesView)view;
            // Walks from the last image to the first, so when two images share a left edge the
            // lower index's list replaces the higher one's.
            for (int i = images.getCount() - 1; i >= 0; i--)
            {
                LineMangaImageItem item = images.getItem(i);
                if (item != null && item.events != null && item.events.size() > 0)
                {
                    int left = horizontalView.imageList.getItem(i).rect.left;
                    // Stores the item's own list, so events added to it later also appear here.
                    eventsByPosition.put(left, item.events);
                }
            }
        } else if (view instanceof VerticalLineMangaImagesView)
        {
            VerticalLineMangaImagesView verticalView = (VerticalLineMangaImagesView)view;
            for (int j = 0; j < images.getCount(); j++)
            {
                LineMangaImageItem item = images.getItem(j);
                if (item != null && item.events != null && item.events.size() > 0)
                {
                    for (LineMangaImageEventItem eventItem : item.events)
                    {
                        int top = verticalView.imageList.getItem(j).rect.top;
                        // The vertical key is the image top plus the event's frameIndex; for
                        // example, top 2400 and frameIndex 150 give 2550. Events that land on the
                        // same key share one list, in image order.
                        int k = eventItem.frameIndex + top;
                        List<LineMangaImageEventItem> list = eventsByPosition.get(k);
                        if (list != null)
                        {
                            list.add(eventItem);
                            eventsByPosition.put(k, list);
                            continue;
                        }
                        List<LineMangaImageEventItem> list1 = new ArrayList<LineMangaImageEventItem>();
                        list1.add(eventItem);
                        eventsByPosition.put(k, list1);
                    }
                }
            }
        }
    }

    /**
     * Defers playEvents by 200 ms through the view's postDelayed. Each call posts its own check,
     * and each check still has to pass the pending-work and position tests.
     */
    public final void scheduleEvents(final MultiTouchImageView view)
    {
        view.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                playEvents(view);
            }
        }, 200L);
    }
}
