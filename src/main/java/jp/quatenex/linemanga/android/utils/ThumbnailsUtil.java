/*
 * Picks the URL of one thumbnail size from a Thumbnails object. A null Thumbnails gives null, a
 * null size defaults to MIDDLE, and a missing entry for the requested size also gives null; there
 * is no fallback to another size.
 */
package jp.quatenex.linemanga.android.utils;

import jp.quatenex.linemanga.android.data.Thumbnails;

public class ThumbnailsUtil {

    public enum ImageSizeType {
        XLARGE("xlarge"), LARGE("large"), MIDDLE("middle"), SMALL("small"), SQUARE("square");
        private String key;
        ImageSizeType(String key) { this.key = key; }
    }

    public static String getImageUrl(Thumbnails thumbnails, ImageSizeType imageSizeType) {
        if (thumbnails == null) return null;
        // For example, getImageUrl(t, null) returns the middle thumbnail's URL, or null if t has
        // no middle entry.
        if (imageSizeType == null) imageSizeType = ImageSizeType.MIDDLE;
        String coverUrl = null;
        switch (imageSizeType) {
            case XLARGE:
                if (thumbnails.getXlarge() == null) return null;
                coverUrl = thumbnails.getXlarge().getUrl();
                break;
            case LARGE:
                if (thumbnails.getLarge() == null) return null;
                coverUrl = thumbnails.getLarge().getUrl();
                break;
            case MIDDLE:
                if (thumbnails.getMiddle() == null) return null;
                coverUrl = thumbnails.getMiddle().getUrl();
                break;
            case SMALL:
                if (thumbnails.getSmall() == null) return null;
                coverUrl = thumbnails.getSmall().getUrl();
                break;
            case SQUARE:
                if (thumbnails.getSquare() == null) return null;
                coverUrl = thumbnails.getSquare().getUrl();
                break;
        }
        return coverUrl;
    }
}
