package com.talbeza.util.epub;

import java.util.ArrayList;
import java.util.List;

/**
 * The link information of a JSON package document: areas on a page that link elsewhere.
 */
public final class OPFPackageDocumentJSON {
    /** A linked area. */
    public static final class ListItem {
        public String link;
        public Rectangle rectangle;

        public boolean contains(int x, int y) {
            return rectangle != null && rectangle.contains(x, y);
        }
    }

    /** The linked areas of one region of a page. */
    public static final class PageLinkInfoItem {
        public Rectangle bounds;
        public final List<ListItem> listItems = new ArrayList<ListItem>();

        public Rectangle[] getRectangles() {
            Rectangle[] rectangles = new Rectangle[listItems.size()];
            for (int i = 0; i < rectangles.length; i++) {
                rectangles[i] = listItems.get(i).rectangle;
            }
            return rectangles;
        }
    }

    public static final class PageLinkInfo {
        public final List<PageLinkInfoItem> items = new ArrayList<PageLinkInfoItem>();
    }

    public static final class Link {
        public final List<ListItem> entries = new ArrayList<ListItem>();
    }

    /** The link information of one file. */
    public static final class FileLinkInfo {
        public Link link;
        public PageLinkInfo pageLinkInfo;
    }
}
