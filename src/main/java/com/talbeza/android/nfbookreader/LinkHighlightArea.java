/*
 * Turns a link's outline Path into a highlight rectangle: the path is clipped to the sheet, its
 * bounds are mapped into page-sheet coordinates (mirrored for right-to-left horizontal paging),
 * and the result is kept alongside the highlight View and a Status. Callers then use
 * updateViewPosition to move that View relative to the visible page rectangle, and isMostlyIn to
 * decide whether enough of the link is on screen.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.View;

import com.talbeza.android.nfbookreader.rendering.Sheet;

public class LinkHighlightArea {
    private final String tag = this.getClass().getSimpleName();
    /**
     * Fraction of the link's own area that must fall inside the page view rect for isMostlyIn to
     * return true.
     */
    private float overlapRatio = 0.1F;
    int pageNumber = Integer.MIN_VALUE;
    int sheetNumber = Integer.MIN_VALUE;
    private Rect bounds = null;
    private RectF highlightRect = null;
    RectF scaledRect = null;
    View highlightView = null;
    private boolean rightToLeft = false;
    private Rect localBounds;
    Status status;
    int pageWidth;
    int pageHeight;
    String linkId;

    /**
     * コンストラクタ
     * @param sheet ページを保持するSheet
     * @param linkIndex リンクのindex番号
     * @param path リンク領域のPath
     * @param pageWidth PageViewのレイアウト時の幅
     * @param pageHeight PageViewのレイアウト時の高さ
     * @param progressionDirection ページのめくられる方向
     * @param scrollDirection スクロールの方向
     */
    public LinkHighlightArea(Sheet sheet, int linkIndex, Path path, int pageWidth, int pageHeight,
                PageProgressionDirection progressionDirection, PageView.ScrollDirection scrollDirection) {
        new StringBuilder().append(this.tag).append("::LinkHighlightArea()");
        Log.error();

        RectF rectF = sheet.getBounds();
        Region mLinkArea = new Region();
        // The clip region spans the sheet's size from the origin, so parts of the path outside the
        // sheet are dropped; a path wholly outside yields an empty region and empty bounds.
        mLinkArea.setPath(path, new Region(0, 0, (int) rectF.width(), (int) rectF.height()));
        this.bounds = mLinkArea.getBounds();
        this.localBounds = new Rect(0, 0, this.bounds.width(), this.bounds.height());
        // Both conditions are required, so the shorter constructor, which passes null directions,
        // never mirrors.
        if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT && scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
            this.rightToLeft = true;
        }
        this.highlightRect = toPageRect(sheet, this.bounds, this.rightToLeft);
        // The whole sheet mapped the same way, giving the sheet's footprint in page coordinates.
        Rect scaledRect = new Rect(0, 0, (int) rectF.width(), (int) rectF.height());
        // ハイライトの座標変換
        this.scaledRect = toPageRect(sheet, scaledRect, this.rightToLeft);
        this.status = Status.INITIALIZED;
        this.pageNumber = sheet.getLastPage();
        this.sheetNumber = sheet.getFirstPage();
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        // Keyed by the sheet's last page and the link index, e.g. last page 12 and index 3 give
        // "12:3".
        this.linkId = Integer.toString(sheet.getLastPage()) + ":" + linkIndex;
        new StringBuilder().append(this.tag).append(" mLinkID = ").append(this.linkId);
        Log.error();
    }

    /**
     * コンストラクタ(プロパティレスversion)
     */
    public LinkHighlightArea(Sheet sheet, int linkIndex, Path path, int pageWidth, int pageHeight) {
        this(sheet, linkIndex, path, pageWidth, pageHeight, null, null);
    }

    private static RectF toPageRect(Sheet sheet, Rect sheetRect, boolean rightToLeft) {
        RectF pagePositionRect;

        if (rightToLeft) {
             // 右から左にページが遷移する場合は左右を反転
             Size2D sheetSize = sheet.getSize();
             // Mirrors across the sheet width, e.g. width 1000 with left 100 and right 300 becomes
             // 700 to 900.
             pagePositionRect = new RectF(sheetSize.width - sheetRect.right, sheetRect.top, sheetSize.width - sheetRect.left, sheetRect.bottom);
        } else {
            pagePositionRect = new RectF(sheetRect);
        }

        // Moves the sheet-local rect to where the sheet sits on the page sheet.
        pagePositionRect.offset(sheet.positionX, sheet.positionY); // PageSheet上の位置に移動
        return pagePositionRect;
    }

    protected final void setStatus(Status status) {
        new StringBuilder().append(this.tag).append("::setStatus() ").append(this.linkId).append(":[")
                .append(this.status).append(" -> ").append(status).append("]");
        Log.error();
        this.status = status;
    }

    protected final void updateViewPosition(RectF pageViewRect) {
        if (this.highlightView != null) {
            if (this.rightToLeft) {
                RectF adjustedRect = new RectF(this.highlightRect);
                adjustedRect.offset(-pageViewRect.left, -pageViewRect.top);
                // In right-to-left mode the X translation is measured from the page's right edge,
                // e.g. pageWidth 800 and right 750 give 50.
                this.highlightView.setTranslationX(this.pageWidth - adjustedRect.right);
                this.highlightView.setTranslationY(adjustedRect.top);
            } else {
                RectF adjustedRect = new RectF(this.highlightRect);
                adjustedRect.offset(-pageViewRect.left, -pageViewRect.top);
                this.highlightView.setTranslationX(adjustedRect.left);
                this.highlightView.setTranslationY(adjustedRect.top);
            }
        }
    }

    protected final boolean isMostlyIn(RectF pageViewRect) {
        RectF intersect = new RectF(this.highlightRect);
        // intersect() shrinks the copy to the overlap and returns false when there is none,
        // leaving highlightRect untouched.
        if (intersect.intersect(pageViewRect)) {
            // Uses the unclipped path bounds as the full area, e.g. 100x50 = 5000, so at least 500
            // must overlap with the 0.1 ratio.
            float expected = this.bounds.width() * this.bounds.height();
            float actual = intersect.width() * intersect.height();
            if (expected * this.overlapRatio <= actual) {
                return true;
            }
        }
        return false;
    }

    protected enum Status {
        INITIALIZED,
        CREATING_VIEW,
        CREATED_VIEW,
        ANIMATION_STARTED,
        FINISHED
    }
}
