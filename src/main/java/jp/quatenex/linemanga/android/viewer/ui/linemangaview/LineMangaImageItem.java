/*
 * One image in the list: its name, an optional file, its frame events, and its rectangle in list
 * coordinates. Width and height come from the rectangle, so it must be non-null.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.graphics.Rect;

import java.util.List;

public class LineMangaImageItem {
    String file;
    public List<LineMangaImageEventItem> events;
    public Rect rect;
    String url;

    public LineMangaImageItem(String str, Rect rect) {
        this.url = str;
        this.rect = rect;
    }

    public final int getWidth() {
        return this.rect.right - this.rect.left;
    }

    public final int getHeight() {
        return this.rect.bottom - this.rect.top;
    }

    @Override
    public String toString() {
        return (("***** ToonImageItem *****\n" + ("url : " + this.url + "\n")) + ("file : " + this.file + "\n")) + ("rect : " + this.rect.toShortString() + "\n");
    }
}
