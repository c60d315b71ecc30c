package com.talbeza.android.nfbookreader.epub;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.rendering.GraphicsUtils;
import com.talbeza.android.nfbookreader.rendering.PhysicalPageSide;

/**
 * {@link #index}のページに描画する読み込み中画像。{@link Builder}の設定値から生成する。
 */
final class LoadingImage {

    /**
     * chapterLayout must be set whenever drawable is non-null, because both the size fallback and
     * the PageLayout read it.
     */
    public static final class Builder {
        public int index = 0;           // this loading image will be drawn at this page
        public Drawable drawable = null;
        public ChapterLayout chapterLayout = null;
        public PhysicalPageSide pageSide = null;     // side of the paper where the loading image will be printed
    }

    // プロパティ
    final Drawable drawable;               // drawable to render the loading image. can be null
    // boundsはページレイアウトの行列を適用した後の、読み込み中画像を表示する矩形
    // drawableがnullのときboundsもnull(画像無し＝サイズ無し)
    final Rect bounds;
    final int index;  // the loading image will be rendered at this index
    final int backgroundColor = Color.WHITE;  // the page colour behind the image

    LoadingImage(Builder builder) {
        index = builder.index;

        drawable = builder.drawable;
        if (builder.drawable == null) {
            bounds = null; // no drawable means nothing to draw.
        } else {
            // A drawable without an intrinsic size reports -1, which makes this rect empty. The
            // page size is then used instead.
            Rect targetRectNative = new Rect(0, 0, builder.drawable.getIntrinsicWidth(), builder.drawable.getIntrinsicHeight());
            if(targetRectNative.isEmpty()) {
                PaginationParameter param = builder.chapterLayout.paginationParameter;
                targetRectNative.set(0, 0, param.pageWidth, param.pageHeight);
            }

            PageLayout loadingImageLayout = new PageLayout(builder.chapterLayout, targetRectNative, builder.pageSide, null ,true);
            RectF pageLayoutRect = new RectF(targetRectNative);
            // The image rect is mapped through the page matrix and rounded to whole pixels, so
            // bounds are in page coordinates.
            loadingImageLayout.pageMatrix.mapRect(pageLayoutRect);
            Rect pageLayoutIntRect = new Rect();
            GraphicsUtils.roundToRect(pageLayoutRect, pageLayoutIntRect);
            bounds = new Rect(pageLayoutIntRect);
        }
    }
}
