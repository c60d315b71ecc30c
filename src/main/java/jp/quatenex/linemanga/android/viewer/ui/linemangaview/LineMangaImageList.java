/*
 * Lays images out one after another down the y axis, with sizes parsed from each image's bookId
 * and episodeId strings, and finds which item covers a coordinate. The reversed setup instead
 * stores a blank leading item, then the images in reverse order with empty rectangles. totalHeight
 * and totalWidth are cached and need refreshing after the items change. fixedSize chooses whether
 * page size comes from the first item or from the totals.
 */
package jp.quatenex.linemanga.android.viewer.ui.linemangaview;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.viewer.data.LineMangaImage;
import jp.quatenex.linemanga.android.viewer.util.DebugMsg;
import jp.quatenex.linemanga.android.viewer.util.Utility;

public class LineMangaImageList {
    int offset;
    public ArrayList<LineMangaImageItem> items;
    public int currentPage;
    public int pageCount;
    public boolean readFromLast;
    public String title;
    public boolean ready = false;
    Map<Integer, Integer> indexMap = new HashMap<>();
    boolean reversed = false;
    private int totalHeight = 0;
    private int totalWidth = 0;
    boolean hasLeadingItem;
    private int fixedSize = 0;

    public LineMangaImageList(int fixedSize) {
        this.fixedSize = fixedSize;
        this.items = new ArrayList<>();
    }

    public LineMangaImageList() {
        this.items = new ArrayList<>();
    }

    /**
     * An item whose left edge is not a multiple of pageWidth maps to the one before it. With
     * pageWidth 600, item 3 with left 900 gives 900 % 600 = 300, so the result is 2. A result
     * below 0 becomes 0, and a missing item or rectangle returns the index unchanged. pageWidth
     * must be non-zero, because the modulo throws on zero.
     */
    public final int adjustIndex(int index, int pageWidth) {
        int result = 0;
        if (this.items != null && getItem(index) != null && getItem(index).rect != null) {
            // an item that does not start on a page boundary belongs to the previous page
            if (getItem(index).rect.left % pageWidth != 0) {
                index--;
            }
            if (index >= 0) {
                result = index;
            }
        } else {
            result = index;
        }
        return result;
    }

    /**
     * Returns null for an index out of range instead of throwing.
     */
    public final LineMangaImageItem getItem(int i) {
        if (this.items == null || i < 0 || this.items.size() <= i) {
            return null;
        }
        return this.items.get(i);
    }

    /**
     * Each item starts where the previous one ended. bookId gives the width and episodeId the
     * height, and a missing value counts as 0. Heights 300 and 500 give rectangles spanning 0 to
     * 300 and 300 to 800. Text that is not a number makes parseInt throw. Only the total height is
     * refreshed here.
     */
    public final void setImages(ArrayList<LineMangaImage> images) {
        LineMangaImageItem lineMangaImageItem;
        this.items.clear();
        this.hasLeadingItem = false;
        int i = 0;
        int top = 0;
        while (i < images.size()) {
            LineMangaImage lineMangaImage = images.get(i);
            String str = lineMangaImage.imageName;
            String value = lineMangaImage.bookId;
            int width = Utility.isNullOrEmpty(value) ? 0 : Integer.parseInt(value);
            value = lineMangaImage.episodeId;
            int bottom;
            if (Utility.isNullOrEmpty(value)) {
                bottom = top;
            } else {
                bottom = top + Integer.parseInt(value);
            }
            lineMangaImageItem = new LineMangaImageItem(str, new Rect(0, top, width, bottom));
            this.items.add(lineMangaImageItem);
            i++;
            top = bottom;
        }
        updateTotalHeight();
    }

    public final boolean hasEvents() {
        for (LineMangaImageItem lineMangaImageItem : this.items) {
            if (lineMangaImageItem != null && lineMangaImageItem.events != null && lineMangaImageItem.events.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public final int getPageWidth() {
        // When fixedSize is 0 this reads the first item, so an empty list throws. Otherwise it
        // returns totalWidth, which only updateTotalWidth sets.
        if (this.fixedSize == 0) {
            return this.items.get(0).getWidth();
        }
        return this.totalWidth;
    }

    /**
     * Images A, B, C become a blank item followed by C, B, A, all with empty rectangles. Neither
     * total is updated here.
     */
    public final void setReversedImages(ArrayList<LineMangaImage> images) {
        this.items.clear();
        this.hasLeadingItem = false;
        if (!this.hasLeadingItem) {
            this.items.add(0, new LineMangaImageItem(null, new Rect()));
            this.hasLeadingItem = true;
        }
        List<LineMangaImage> reversedImages = new ArrayList<>();
        for (LineMangaImage lineMangaImage : images) {
            reversedImages.add(0, lineMangaImage);
        }
        for (int i = 0; i < reversedImages.size(); i++) {
            LineMangaImage lineMangaImage = reversedImages.get(i);
            this.items.add(new LineMangaImageItem(lineMangaImage.imageName, new Rect(0, 0, 0, 0)));
        }
    }

    /**
     * Rect.contains needs x = 0 inside the rectangle, so only items with positive width and height
     * can match, and each bottom edge is excluded. For spans 0-300 and 300-800, y 300 gives 1, y
     * 800 gives the last item through the special case, and y 900 gives -1. An empty list throws
     * on that last-item check.
     */
    public final int indexAtY(int y) {
        if (this.items != null) {
            for (int index = 0; index < this.items.size(); index++) {
                if (this.items.get(index).rect.contains(0, y)) {
                    return index;
                }
            }
            if (y == this.items.get(this.items.size() - 1).rect.bottom) {
                DebugMsg.noOpThree();
                return this.items.size() - 1;
            }
            return -1;
        }
        DebugMsg.noOpFour();
        return -1;
    }

    /**
     * Mirrors indexAtY with y = 0, so only items whose span covers 0 on the y axis can match. For
     * a list laid out by setImages, that is the first item if it has height.
     */
    public final int indexAtX(int x) {
        if (this.items != null) {
            for (int index = 0; index < this.items.size(); index++) {
                if (this.items.get(index).rect.contains(x, 0)) {
                    return index;
                }
            }
            if (x == this.items.get(this.items.size() - 1).rect.right) {
                DebugMsg.noOpThree();
                return this.items.size() - 1;
            }
            return -1;
        }
        DebugMsg.noOpFour();
        return -1;
    }

    /**
     * setImages calls this; any other change to the items needs it called again.
     */
    public final void updateTotalHeight() {
        this.totalHeight = 0;
        for (LineMangaImageItem lineMangaImageItem : this.items) {
            this.totalHeight += lineMangaImageItem.getHeight();
        }
    }

    /**
     * Not called by the layout methods here, so totalWidth keeps its last value until this runs.
     */
    final void updateTotalWidth() {
        this.totalWidth = 0;
        for (LineMangaImageItem lineMangaImageItem : this.items) {
            this.totalWidth += lineMangaImageItem.getWidth();
        }
    }

    public final int getPageHeight() {
        // When fixedSize is 0 the whole height is one page; otherwise the first item's height is
        // used, and an empty list throws.
        if (this.fixedSize == 0) {
            return this.totalHeight;
        }
        return this.items.get(0).getHeight();
    }

    public final int getCount() {
        if (this.items == null) {
            return 0;
        }
        // Both setups report one more than the number of images. Five images from setImages give 5
        // + 1, and five through setReversedImages give six items, counted as they are.
        return this.hasLeadingItem ? this.items.size() : this.items.size() + 1;
    }
}
