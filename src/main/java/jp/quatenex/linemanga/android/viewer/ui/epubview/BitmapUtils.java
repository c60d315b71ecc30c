/*
 * Static helpers for two-page spreads. combinePages scales up to two page bitmaps into the halves
 * of a view and paints them onto one white bitmap, reporting blank margins through an out array,
 * and makeImagePairs groups a page list into pairs. isLeftPage, clampPageIndex and
 * getAdjustedPageIndex convert between page positions and pair indices, and the first page stands
 * alone when readDirection equals 2. getImageOffset and getImageSize apply combinePages' fit rule
 * to one bitmap in the left half of a container. No state is kept between calls.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linemanga.android.data.Image;
import jp.quatenex.linemanga.android.data.ImagePair;

public class BitmapUtils {

    /**
     * Scales both pages to fit half of the view and draws them side by side on a white bitmap.
     * The blank space around the pages is written to outPadding when it has four entries.
     */
    public static Bitmap combinePages(Bitmap leftBitmap, Bitmap rightBitmap, int imageViewWidth, int imageViewHeight, float[] outPadding) {
        // Null comes back when both pages are missing or either view dimension is zero; with one
        // page null, the other page still produces a result.
        if (leftBitmap == null && rightBitmap == null) {
            return null;
        }

        if (imageViewWidth == 0 || imageViewHeight == 0) {
            return null;
        }

        // Each page is fit into half the view, and pageRatio is that half's width over its height:
        // a 1080x960 view gives pageWidth 540 and pageRatio 0.5625.
        int pageWidth = imageViewWidth / 2;
        float pageRatio = pageWidth / (float)imageViewHeight;

        int leftWidth = leftBitmap == null ? 0 : leftBitmap.getWidth();
        int leftHeight = leftBitmap == null ? 0 : leftBitmap.getHeight();
        int rightWidth = rightBitmap == null ? 0 : rightBitmap.getWidth();
        int rightHeight = rightBitmap == null ? 0: rightBitmap.getHeight();
        float leftImageRatio = leftBitmap == null ? 0 : (float)leftWidth / (float)leftHeight;
        float rightImageRatio = rightBitmap == null ? 0 : (float)rightWidth / (float)rightHeight;

        Bitmap bufferLeftBitmap = null;
        Bitmap bufferRightBitmap = null;
        int bufferLeftWidth = 0;
        int bufferLeftHeight = 0;
        int bufferRightWidth = 0;
        int bufferRightHeight = 0;
        boolean leftImageIsFlew = false;
        boolean rightImageIsFlew = false;

        if (leftBitmap != null) {
            // A page relatively wider than the half view (leftImageIsFlew) is fit to pageWidth and
            // its height shrinks; otherwise it takes the full view height. With pageRatio 0.5625,
            // an 800x600 page becomes 540x405 and a 600x1200 page becomes 480x960. The int casts
            // truncate.
            leftImageIsFlew = leftImageRatio > pageRatio;
            if (leftImageIsFlew) {
                bufferLeftWidth = pageWidth;
                bufferLeftHeight = (int)(bufferLeftWidth / leftImageRatio);
            } else {
                bufferLeftHeight = imageViewHeight;
                bufferLeftWidth = (int)(bufferLeftHeight * leftImageRatio);
            }
            Matrix matrixLeft = new Matrix();
            matrixLeft.postScale((float)bufferLeftWidth/leftWidth, (float)bufferLeftHeight/leftHeight);
            bufferLeftBitmap = Bitmap.createBitmap(leftBitmap, 0, 0, leftWidth, leftHeight, matrixLeft, true);
        }

        if (rightBitmap != null) {
            // The right page follows the same rule on its own, so the two pages can end up with
            // different sizes.
            rightImageIsFlew = rightImageRatio > pageRatio;
            if (rightImageIsFlew) {
                bufferRightWidth = pageWidth;
                bufferRightHeight = (int)(bufferRightWidth / rightImageRatio);
            } else {
                bufferRightHeight = imageViewHeight;
                bufferRightWidth = (int)(bufferRightHeight * rightImageRatio);
            }
            Matrix matrixRight = new Matrix();
            matrixRight.postScale((float)bufferRightWidth/rightWidth, (float)bufferRightHeight/rightHeight);
            bufferRightBitmap = Bitmap.createBitmap(rightBitmap, 0, 0, rightWidth, rightHeight, matrixRight, true);
        }

        // Left page only: the canvas is twice that page's width, the page sits at the left edge
        // and the right half stays white. Entries 2 and 3 of outPadding get the empty half's
        // height and width.
        if (rightBitmap == null) {
            Bitmap combinedBitmap = Bitmap.createBitmap(bufferLeftWidth * 2, bufferLeftHeight, Bitmap.Config.ARGB_8888);
            Canvas combinedCanvas = new Canvas(combinedBitmap);
            combinedCanvas.drawColor(Color.WHITE);
            combinedCanvas.drawBitmap(bufferLeftBitmap, 0, 0, null);

            if (outPadding != null && outPadding.length == 4) {
                outPadding[0] = 0;
                outPadding[1] = 0;
                outPadding[2] = bufferLeftHeight;
                outPadding[3] = bufferLeftWidth;
            }

            return combinedBitmap;
        }

        // Right page only, mirrored: the page is drawn at x equal to its own width, and entries 0
        // and 1 get the empty left half's height and width.
        if (leftBitmap == null) {
            Bitmap combinedBitmap = Bitmap.createBitmap(bufferRightWidth * 2, bufferRightHeight, Bitmap.Config.ARGB_8888);
            Canvas combinedCanvas = new Canvas(combinedBitmap);
            combinedCanvas.drawColor(Color.WHITE);
            combinedCanvas.drawBitmap(bufferRightBitmap, bufferRightWidth, 0, null);

            if (outPadding != null && outPadding.length == 4) {
                outPadding[0] = bufferRightHeight;
                outPadding[1] = bufferRightWidth;
                outPadding[2] = 0;
                outPadding[3] = 0;
            }

            return combinedBitmap;
        }

        // Both pages are width-fit, so both are pageWidth wide, the canvas takes the taller height
        // and the shorter page is centered vertically. Here and below, outPadding holds the left
        // page's top offset, the blank space left of the left page, the right page's top offset
        // and the blank space right of the right page. Heights 405 and 300 put the right page at y
        // 52, giving 0, 0, 52, 0.
        if (leftImageIsFlew && rightImageIsFlew) {
            Bitmap combinedBitmap = Bitmap.createBitmap(bufferLeftWidth * 2, (bufferLeftHeight > bufferRightHeight ? bufferLeftHeight : bufferRightHeight), Bitmap.Config.ARGB_8888);
            Canvas combinedCanvas = new Canvas(combinedBitmap);
            combinedCanvas.drawColor(Color.WHITE);
            combinedCanvas.drawBitmap(bufferLeftBitmap, 0, (combinedBitmap.getHeight() - bufferLeftHeight) / 2, null);
            combinedCanvas.drawBitmap(bufferRightBitmap, bufferLeftWidth, (combinedBitmap.getHeight() - bufferRightHeight) / 2, null);

            if (outPadding != null && outPadding.length == 4) {
                outPadding[0] = (bufferLeftHeight > bufferRightHeight ? 0 : (bufferRightHeight - bufferLeftHeight) / 2);
                outPadding[1] = 0;
                outPadding[2] = (bufferRightHeight > bufferLeftHeight ? 0 : (bufferLeftHeight - bufferRightHeight) / 2);
                outPadding[3] = 0;
            }

            return combinedBitmap;
        }

        // Both pages are height-fit, so both are imageViewHeight tall and the canvas is twice the
        // wider page, with the pages meeting at the center line. Widths 480 and 400 give a
        // 960-wide canvas, the right page at x 480 and outPadding 0, 0, 0, 80.
        if (!leftImageIsFlew && !rightImageIsFlew)  {
            Bitmap combinedBitmap = Bitmap.createBitmap((bufferLeftWidth > bufferRightWidth ? bufferLeftWidth * 2 : bufferRightWidth * 2), bufferLeftHeight, Bitmap.Config.ARGB_8888);
            Canvas combinedCanvas = new Canvas(combinedBitmap);
            combinedCanvas.drawColor(Color.WHITE);
            combinedCanvas.drawBitmap(bufferLeftBitmap, combinedBitmap.getWidth()  / 2 - bufferLeftWidth, 0, null);
            combinedCanvas.drawBitmap(bufferRightBitmap, combinedBitmap.getWidth()  / 2, 0, null);

            if (outPadding != null && outPadding.length == 4) {
                outPadding[0] = 0;
                outPadding[1] = (bufferLeftWidth > bufferRightWidth ? 0 : bufferRightWidth - bufferLeftWidth);
                outPadding[2] = 0;
                outPadding[3] = (bufferRightWidth > bufferLeftWidth ? 0 : bufferLeftWidth - bufferRightWidth);
            }

            return combinedBitmap;
        }

        // One page is width-fit and one height-fit: the canvas takes the larger width and the
        // larger height, the pages meet at the center and are centered vertically, and outPadding
        // combines the two rules above.
        Bitmap combinedBitmap = Bitmap.createBitmap((bufferLeftWidth > bufferRightWidth ? bufferLeftWidth * 2 : bufferRightWidth * 2), (bufferLeftHeight > bufferRightHeight ? bufferLeftHeight : bufferRightHeight), Bitmap.Config.ARGB_8888);
        Canvas combinedCanvas = new Canvas(combinedBitmap);
        combinedCanvas.drawColor(Color.WHITE);
        combinedCanvas.drawBitmap(bufferLeftBitmap, combinedBitmap.getWidth()  / 2 - bufferLeftWidth, (combinedBitmap.getHeight() - bufferLeftHeight) / 2, null);
        combinedCanvas.drawBitmap(bufferRightBitmap, combinedBitmap.getWidth()  / 2, (combinedBitmap.getHeight() - bufferRightHeight) / 2, null);

        if (outPadding != null && outPadding.length == 4)  {
            outPadding[0] = (bufferLeftHeight > bufferRightHeight ? 0 : (bufferRightHeight - bufferLeftHeight) / 2);
            outPadding[1] = (bufferLeftWidth > bufferRightWidth ? 0 : bufferRightWidth - bufferLeftWidth);
            outPadding[2] = (bufferRightHeight > bufferLeftHeight ? 0 : (bufferLeftHeight - bufferRightHeight) / 2);
            outPadding[3] = (bufferRightWidth > bufferLeftWidth ? 0 : bufferLeftWidth - bufferRightWidth);
        }

        return combinedBitmap;
    }

    /**
     * Pairs pages by passing item i+1 first and item i second to each ImagePair. When
     * readDirection equals 2, item 0 stands alone with a null second, and a last leftover item
     * gets a null first. Five items give (1,0), (3,2), (null,4), or (0,null), (2,1), (4,3) when
     * readDirection is 2. Null input returns null.
     */
    public static ArrayList<ImagePair> makeImagePairs(List<Image> items, int readDirection) {
        if (items == null) {
            return null;
        }

        boolean isFirstPageIsSingle = readDirection ==  2;
        int size = items.size();
        ArrayList<ImagePair> imagePairs = new ArrayList<>();
        for(int i = 0; i < size; i++) {
            if (i == 0 && isFirstPageIsSingle) {
                imagePairs.add(new ImagePair(items.get(i), null));
            } else if (i == size - 1) {
                imagePairs.add(new ImagePair(null, items.get(i)));
            } else {
                imagePairs.add(new ImagePair(items.get(i + 1), items.get(i)));
                // This skips item i+1, which is already in this pair.
                i++;
            }
        }
        return imagePairs;
    }

    /**
     * For a non-negative position, (position + 2) % 2 is its parity. Even positions are left pages
     * when readDirection equals 2, and odd positions are left pages otherwise.
     */
    public static boolean isLeftPage(int position, int readDirection) {
        boolean isSingleFirst = readDirection ==  2;
        if (isSingleFirst) {
            return (position + 2) % 2 == 0;
        } else {
            return (position + 2) % 2 != 0;
        }
    }

    /**
     * Maps a page position to its pair index. When readDirection equals 2 the lone first page
     * shifts the pairing, so 0, 1-2 and 3-4 map to 0, 1 and 2; otherwise 0-1 and 2-3 map to 0 and
     * 1. Only the top is clamped, so an itemCount of 0 gives -1.
     */
    public static int clampPageIndex(int position, int itemCount, int readDirection) {
        int value;
        boolean isSingleFirst = readDirection == 2;
        if (isSingleFirst) {
            value = (position + 1) / 2;
        } else {
            value = position / 2;
        }

        if (value > itemCount - 1) {
            value = itemCount - 1;
        }

        return value;
    }

    /**
     * Offset of a bitmap fit into the container's left half: a width-fit image has x 0 and is
     * centered vertically, and a height-fit one is pushed right against the center line. A
     * 600x1200 bitmap in a 1080x960 container is 480 wide, giving (60, 0). Invalid input gives (0,
     * 0).
     */
    public static PointF getImageOffset(Bitmap bitmap, int containerWidth, int containerHeight) {
        PointF result = new PointF(0,0);
        if (bitmap == null || containerWidth <= 0 || containerHeight <= 0) {
            return result;
        }

        float containerHalfWidth = containerWidth / 2;
        float containerHeightFloat = containerHeight;
        float containerRatio = containerHalfWidth / containerHeightFloat;
        float imageRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        if (imageRatio > containerRatio) {
            result.x = 0;
            float resizedHeight = containerHalfWidth / imageRatio;
            result.y = (containerHeightFloat - resizedHeight) / 2;
        } else {
            float resizedWidth = containerHeightFloat * imageRatio;
            result.x = containerHalfWidth - resizedWidth;
            result.y = 0;
        }

        return result;
    }

    /**
     * Drawn size under the same fit, kept as floats without truncation: an 800x600 bitmap in a
     * 1080x960 container gives (540, 405).
     */
    public static PointF getImageSize(Bitmap bitmap, int containerWidth, int containerHeight) {
        PointF result = new PointF(0,0);
        if (bitmap == null || containerWidth <= 0 || containerHeight <= 0) {
            return result;
        }

        float containerHalfWidth = containerWidth / 2;
        float containerHeightFloat = containerHeight;
        float containerRatio = containerHalfWidth / containerHeightFloat;
        float imageRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
        if (imageRatio > containerRatio) {
            result.x = containerHalfWidth;
            result.y = containerHalfWidth / imageRatio;
        } else {
            result.x = containerHeightFloat * imageRatio;
            result.y = containerHeightFloat;
        }

        return result;
    }

    /**
     * With canChangeReadMode true the result is imagePairPageCount, plus one when isSingleFirst.
     * With shouldShowAsSingle it is imagePairPageCount. Neither case uses pageIndex or the clamp.
     */
    public static int getAdjustedPageIndex(
            int pageIndex,
            int imagePairPageCount,
            int readDirection,
            boolean canChangeReadMode,
            boolean isRightPage,
            boolean isSingleFirst,
            boolean shouldShowAsSingle
    ) {
        if (canChangeReadMode) {
            if (isSingleFirst) {
                return imagePairPageCount + 1;
            }
            return imagePairPageCount;
        }

        if (shouldShowAsSingle) {
            return imagePairPageCount;
        }

        // Otherwise the index is pageIndex * 2, plus one unless readDirection equals 2, minus one
        // for a left page. For pageIndex 3 this is 7 or 6, or 6 or 5 with readDirection 2. The
        // result is clamped to 0 through imagePairPageCount - 1.
        int newPageIndex;
        if (readDirection == 2) {
            newPageIndex = pageIndex * 2;
        } else {
            newPageIndex = pageIndex * 2 + 1;
        }

        if (!isRightPage) {
            newPageIndex--;
        }

        if (newPageIndex < 0) {
            newPageIndex = 0;
        }

        if (newPageIndex > imagePairPageCount - 1) {
            newPageIndex = imagePairPageCount - 1;
        }

        return newPageIndex;
    }
}
