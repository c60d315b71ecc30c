/*
 * Base for the event runnables: a Runnable that carries a queue of event items, which subclasses
 * consume from index 0.
 */
package jp.quatenex.linemanga.android.viewer.ui.event;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linemanga.android.viewer.ui.linemangaview.LineMangaImageEventItem;

public abstract class BaseEventRunnable
    implements Runnable
{

    List<LineMangaImageEventItem> items;

    public BaseEventRunnable()
    {
        items = new ArrayList<LineMangaImageEventItem>();
    }
}
