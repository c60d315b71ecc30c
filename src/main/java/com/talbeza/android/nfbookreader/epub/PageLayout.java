/*
 * Works out how one page of an EPUB chapter is placed on the bitmap: its size, its source bounds,
 * the matrix from those bounds to the screen, and the rectangle it lands in. The constructor first
 * picks a scroll direction. It tries these rules in order and stops at the first that decides: the
 * pagination scroll setting, a matching pair of view-type flags, then the aspect ratio and spread,
 * orientation and scroll rules of pre-paginated chapters. If none decides, the page does not
 * scroll. It then builds the matrix either by fitting the bounds into the chapter's content
 * rectangle or by scaling the cross axis to the spread. Every field is set once in the
 * constructor.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.ImageScrollDirectionType;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;
import com.talbeza.android.nfbookreader.rendering.PhysicalPageSide;
import com.talbeza.util.epub.SpreadLayoutSpec;

/**
 * ページレイアウト情報
 * ページのサイズ、表示領域、表示用の変換マトリクスを保持する。
 */
final class PageLayout {

    /** ページのサイズ。 */
    final Size2D pageSize;

    /** ページの領域。空の矩形が渡された場合は章のページサイズの領域。 */
    final Rect bounds;

    /** {@link #bounds}から表示領域への変換マトリクス。 */
    final Matrix pageMatrix;

    /** {@link #bounds}を{@link #pageMatrix}で変換した矩形。 */
    final RectF transformedRect;

    /** ビットマップ上の表示領域。 */
    final Rect displayRect;

    /** スクロールの方向を示す。 */
    private final ImageScrollDirectionType scrollDirection;

    /**
     * The side argument matters only for pre-paginated adjoined spreads and for the reverse-scale
     * choice, and renderedSide only moves reflowable pages. When detached is true no scroll rule
     * runs, so the page always gets NOT_SCROLL and the display-rect branch.
     */
    public PageLayout(ChapterLayout chapterLayout,
                      Rect bounds,
                      PhysicalPageSide side,
                      PhysicalPageSide renderedSide,
                      boolean detached) {
        int contentWidth = bounds.width();
        int contentHeight = bounds.height();
        // Only bounds with both dimensions zero are replaced by the chapter page size; any other
        // bounds, even with one side zero, are kept. The caller's Rect object itself is stored,
        // not a copy.
        if (contentWidth == 0 && contentHeight == 0) {
            Size2D pageSize = chapterLayout.pageSize;
            bounds = new Rect(0, 0, pageSize.width, pageSize.height);
        }
        this.bounds = bounds;

        // 変換マトリクスを求めるための変数を決定していく。

        ImageScrollDirectionType scrollDirection;
        // Each break out of this labeled block keeps the direction chosen so far; only a path that
        // runs to the end of the block gets NOT_SCROLL.
        matrices: {
            final boolean disableScroll = detached;
            if (!disableScroll) {
                PaginationParameter pp = chapterLayout.paginationParameter;

                // スクロール表示の場合は、そのスクロール方向に従う。
                if (pp.animationType == PageView.AnimationType.SCROLL && pp.scrollDirection != null) {
                    switch (pp.scrollDirection) {
                        case HORIZONTAL:
                            // On a single page with horizontal scroll, an accessScroll of BOTH,
                            // HORIZONTAL or VERTICAL all give horizontal scrolling.
                            if (pp.singlePage) {
                                // スプレッドレイアウトにスクロールの指定がある場合は横スクロール、ない場合はスクロールしない。
                                switch (chapterLayout.spreadLayout.accessScroll) {
                                    case BOTH:
                                    case HORIZONTAL:
                                    case VERTICAL:
                                        scrollDirection = ImageScrollDirectionType.HORIZONTAL;
                                        break;
                                    default:
                                        scrollDirection = ImageScrollDirectionType.NOT_SCROLL;
                                        break;
                                }
                            } else {
                                scrollDirection = ImageScrollDirectionType.HORIZONTAL;
                            }
                            break;
                        case VERTICAL:   scrollDirection = ImageScrollDirectionType.VERTICAL;   break;
                        // A null direction is not a final answer; it sends control on to the next
                        // rule.
                        default:         scrollDirection = null;                                break;
                    }
                } else {
                    scrollDirection = null;
                }
                if (scrollDirection != null) {
                    break matrices;
                }

                // PageViewTypeの2つの指定が一致する場合は、それに従う。
                BookEPUB.OMFPageViewType viewType = pp.omfPageViewType;
                if (viewType != null) {
                    // Both flags true gives horizontal scrolling and both false gives vertical;
                    // mixed flags fall through to the layout rules.
                    if (viewType.portrait == viewType.doublePage) {
                        scrollDirection = viewType.portrait ? ImageScrollDirectionType.HORIZONTAL : ImageScrollDirectionType.VERTICAL;
                        break matrices;
                    }
                }

                // 固定レイアウトの場合は、表示領域とスプレッドのアスペクト比から決める。
                SpreadLayoutSpec spreadLayout = chapterLayout.spreadLayout;
                if (spreadLayout.renditionLayout == SpreadLayoutSpec.RenditionLayout.PREPAGINATED) {
                    // Example: bounds of 600x800 give 0.75, and a spread 1200 wide and 800 high
                    // gives 1.5; on a two-page side-by-side view 0.75 < 1.5, so the page scrolls
                    // vertically.
                    float contentAspectRatio = (float) this.bounds.width() / this.bounds.height();
                    float spreadAspectRatio = (float) pp.getSpreadWidth() / pp.pageHeight;
                    if (!pp.singlePage && pp.sideBySide && contentAspectRatio < spreadAspectRatio) {
                        scrollDirection = ImageScrollDirectionType.VERTICAL;
                        break matrices;
                    }
                    // スプレッドなしの場合は、向きの指定とスクロールの指定に従う。
                    if (spreadLayout.renditionSpread == SpreadLayoutSpec.RenditionSpread.NONE) {
                        // Breaking out of aspectScroll skips the accessScroll rules and ends in
                        // NOT_SCROLL. This happens for a landscape spec on a single page or a
                        // portrait spec on two pages; UNDEFINED ends the decision at once.
                        aspectScroll: {
                            switch (spreadLayout.accessOrientation) {
                                case UNDEFINED   : scrollDirection = ImageScrollDirectionType.NOT_SCROLL; break matrices;
                                case LANDSCAPE   : if (pp.singlePage) {
                                                       break aspectScroll;
                                                   }
                                                   break;
                                case PORTRAIT    : if (!pp.singlePage) {
                                                       break aspectScroll;
                                                   }
                                                   break;
                                default          : break;
                            }
                            // Equal ratios, a mismatch with the single allowed axis, or an
                            // accessScroll value not listed here all leave the page unscrolled.
                            switch (spreadLayout.accessScroll) {
                                case VERTICAL   : if (contentAspectRatio < spreadAspectRatio) {
                                                      scrollDirection = ImageScrollDirectionType.VERTICAL;
                                                      break matrices;
                                                  }
                                                  break;
                                case HORIZONTAL : if (contentAspectRatio > spreadAspectRatio) {
                                                      scrollDirection = ImageScrollDirectionType.HORIZONTAL;
                                                      break matrices;
                                                  }
                                                  break;
                                case BOTH       : if (     contentAspectRatio > spreadAspectRatio) {
                                                      scrollDirection = ImageScrollDirectionType.HORIZONTAL;
                                                      break matrices;
                                                  } else
                                                  if (     contentAspectRatio < spreadAspectRatio) {
                                                      scrollDirection = ImageScrollDirectionType.VERTICAL;
                                                      break matrices;
                                                  }
                                                  break;
                            }
                        }
                    }
                }
            }

            // いずれにも当たらない場合はスクロールしない。
            scrollDirection = ImageScrollDirectionType.NOT_SCROLL;
        }
        this.scrollDirection = scrollDirection;

        // スクロールしない場合、または横スクロール表示で中央配置のページの場合はtrue。
        boolean useDisplayRect =
                (scrollDirection == ImageScrollDirectionType.NOT_SCROLL) ? true :
                    (   (chapterLayout.paginationParameter != null) &&
                            (chapterLayout.paginationParameter.animationType == PageView.AnimationType.SCROLL) &&
                            (chapterLayout.paginationParameter.scrollDirection == PageView.ScrollDirection.HORIZONTAL) &&
                            ((
                            chapterLayout.spreadLayout != null ? chapterLayout.spreadLayout.pageSide : null) == SpreadLayoutSpec.PageSide.CENTER)
                )
        ;

        // In this branch the page keeps the chapter's page size and is fitted into a rectangle
        // derived from the chapter's content rectangle. In the other branch the size is computed
        // from the scaled bounds.
        if (useDisplayRect) {
            this.pageSize = chapterLayout.pageSize;

            Rect displayRect = chapterLayout.contentRect;
            if (detached) {
                if (GraphicsUtils.isSmallerThan(this.bounds, displayRect)) {
                    // 表示領域の縦方向の中央にコンテンツを配置する。
                    final Rect displayRect2 = new Rect(displayRect);
                    // Example: a display rect 1000 high and bounds 600 high move the top down by
                    // 200. Integer division puts an odd leftover pixel below the page, and the
                    // width is never changed.
                    displayRect2.top += (displayRect2.height() - this.bounds.height()) / 2;
                    displayRect2.bottom = displayRect2.top + this.bounds.height();
                    displayRect = displayRect2;
                }
            }
            // Every change is made on a copy, so chapterLayout.contentRect itself is never
            // altered.
            if (!isPrepaginatedAdjoined(chapterLayout)) {
                if (chapterLayout.reflowEnabled) {
                    // 描画するページの側に応じたマージンの位置へ移動する。
                    final Rect displayRect2 = new Rect(displayRect);
                    final PaginationParameter p = chapterLayout.paginationParameter;
                    // A RIGHT page moves to the left and top margins and any other side to the
                    // right margin; offsetTo keeps the size. A null renderedSide leaves the
                    // position unchanged.
                    if (renderedSide != null) {
                        switch (renderedSide) {
                            case RIGHT: displayRect2.offsetTo(p.leftMargin, p.topMargin); break;
                            default   : displayRect2.offsetTo(p.rightMargin, p.topMargin); break;
                        }
                    }
                    displayRect = displayRect2;
                }
            } else {
                Rect displayRect2 = new Rect(displayRect);
                final PaginationParameter p = chapterLayout.paginationParameter;
                switch (side) {
                    case LEFT:
                        // 左ページは右端に寄せる。
                        displayRect2.offset((p.pageWidth - displayRect2.right), 0);
                        break;
                    case RIGHT:
                        // 右ページは左端に寄せる。
                        displayRect2.offset(-displayRect2.left, 0);
                        break;
                    case SPREAD:
                        // A spread-wide side is only valid when the chapter shows two-page
                        // spreads; anything else is treated as a broken invariant.
                        if (!chapterLayout.twoPageSpread) {
                            throw new AssertionError();
                        }
                        break;
                }
                displayRect = displayRect2;
            }
            this.displayRect = displayRect;

            Matrix pageMatrix = new Matrix();
            Matrix.ScaleToFit scaleToFit;
            boolean isReverseScale;
            {
                // Example: bounds of 600x900 (about 0.67) against a display of 800x900 (about
                // 0.89) set reverse scaling, so the page is narrower than its slot and is pushed
                // toward the other page.
                if (isPrepaginatedAdjoined(chapterLayout) && chapterLayout.spreadFirst) {
                    float contentAspectRatio = (float) this.bounds.width() / this.bounds.height();
                    float displayAspectRatio = (float) this.displayRect.width() / this.displayRect.height();
                    isReverseScale = contentAspectRatio < displayAspectRatio;
                } else {
                    isReverseScale = false;
                }
            }
            if (isReverseScale) {
                // ページが表示領域より縦長の場合は、左ページを右寄せ、右ページを左寄せにする。
                switch (side) {
                    case LEFT:
                        scaleToFit = Matrix.ScaleToFit.END;
                        break;
                    case RIGHT:
                        scaleToFit = Matrix.ScaleToFit.START;
                        break;
                    case SPREAD:
                    default:
                        if (!chapterLayout.twoPageSpread) {
                            throw new AssertionError();
                        }
                        scaleToFit = Matrix.ScaleToFit.CENTER;
                        break;
                }
            } else {
                // それ以外は中央に合わせる。
                scaleToFit = Matrix.ScaleToFit.CENTER;
            }
            // setRectToRect keeps the aspect ratio and uses scaleToFit only to place the page
            // along the axis with space left over.
            pageMatrix.setRectToRect(new RectF(this.bounds), new RectF(this.displayRect), scaleToFit);
            this.pageMatrix = pageMatrix;

            // The mapped rectangle is where the page is really drawn and can be smaller than
            // displayRect on one axis.
            this.transformedRect = new RectF();
            pageMatrix.mapRect(transformedRect, new RectF(this.bounds));
        } else {
            PaginationParameter p = chapterLayout.paginationParameter;
            RectF scrollBounds = new RectF(this.bounds);
            RectF displayRect = new RectF(0, 0, p.getSpreadWidth(), p.pageHeight);

            // スクロール方向の軸の幅を1にしてから変換マトリクスを求める。
            int enlargeSize = 1;
            // With the scroll axis set to 1, that axis's scale is huge, so the aspect-preserving
            // fit is decided by the cross axis. Example: horizontal scroll with bounds of 600x1000
            // and a spread of 1200x800 gives sx 1200 and sy 0.8, so the scale is 0.8.
            switch(scrollDirection) {
                case HORIZONTAL:
                    scrollBounds.right = scrollBounds.left + enlargeSize;
                    break;
                case VERTICAL:
                    scrollBounds.bottom = scrollBounds.top + enlargeSize;
                    break;
                case NOT_SCROLL:
                    assert false;
                    scrollBounds.right = scrollBounds.left + enlargeSize;
                    break;
            }

            this.pageMatrix = new Matrix();
            // START anchors the page at the top-left of the spread instead of centring it.
            this.pageMatrix.setRectToRect(scrollBounds, displayRect, Matrix.ScaleToFit.START);

            scrollBounds.set(this.bounds);
            // Mapping the full bounds with that matrix gives the page at the chosen scale, e.g.
            // 480x800 in the example above. The result is written back into displayRect, which is
            // reused as the output.
            this.pageMatrix.mapRect(displayRect, scrollBounds);

            this.transformedRect = displayRect;

            this.displayRect = GraphicsUtils.toRect(this.transformedRect);
            // Here the page size is the scaled size, so it can differ from the chapter page size.
            this.pageSize = new Size2D(this.displayRect.width(), this.displayRect.height());
        }
    }

    /**
     * 逆行列を返す。
     */
    public static Matrix invertMatrix(Matrix matrix) {
        // The result is a new matrix; the argument is not modified.
        Matrix invertMatrix = new Matrix();
        boolean result = matrix.invert(invertMatrix);
        // invert returns false for a matrix with no inverse, such as one with zero scale; only
        // this assertion checks that.
        assert result;
        // 2つの平行移動は互いに打ち消し合う。
        invertMatrix.postTranslate(1.0f, 0);
        invertMatrix.postTranslate(-1.0f, 0);
        return invertMatrix;
    }

    /**
     * PrepaginatedAdjoinedレイアウトの場合はtrue。
     */
    private static boolean isPrepaginatedAdjoined(ChapterLayout chapterLayout) {
        // All three conditions must hold, so a single-page chapter is never treated as adjoined
        // whatever its layout mode.
        return chapterLayout.twoPageSpread &&
                chapterLayout.spreadFirst &&
                (chapterLayout.paginationParameter.layoutMode == BookEPUB.LayoutMode.PREPAGINATED_ADJOINED);
    }
}
