/*
 * Holds the reader's settings (text size, margins, density scaling, page size, fonts and layout
 * flags) in a shared PaginationParameter.Builder, then uses them to paginate a publication's
 * chapters. Most setters write the builder directly. Text size, margins and scaling go through
 * updateParameters, which multiplies the stored values by the screen density while scaled is set.
 * createContent cancels any running task, checks that the stored page size fits the margins, asks
 * the subclass for the publication and its chapters, builds the parameters and blocks until the
 * paginator returns. isPageVisible must have accepted a page size before createContent can produce
 * content, and close tears down the RenderingController.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.PageProgressionDirection;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * OCFコンテナのコンテンツをページ化して提供する基底クラス。
 */
public abstract class AbstractBookEPUB extends Book {
    /**
     * 非リニアなspineアイテムをどのように扱うかの設定値
     */
    public enum NonLinearSpineItemMode {
        /** 非表示にする */
        HIDDEN,
        /** 通常のページと同等に扱う */
        SHOWN_AS_NORMAL_PAGES
    }

    /** application/pdf のアイテムをチャプターとして扱うか */
    boolean includePdf = false;

    /** コンテンツ生成のためのパラメータ。 */
    public final PaginationParameter.Builder paginationBuilder = new PaginationParameter.Builder();

    /** 非リニアなspineアイテムの扱い */
    protected NonLinearSpineItemMode nonLinearSpineMode;

    /** ページ組の結果をキャッシュする場所。 */
    protected final Cache cache = new Cache();
    /**
     * Created over this object's cache; setSelectionMode writes into it directly, and close
     * destroys it.
     */
    protected final RenderingController renderingController;

    /** フォントサイズ指定値(単位: ％) */
    private float textSize = 125.0F;
    private int columnGap = 0;
    private int columnCount = 0;

    private int pageCount = 0;

    private float lastWidth = -1.0F;
    private final DropShadowSet dropShadows;
    private final MarginSet margins;
    /** スケールするときに掛ける画面密度の係数 */
    private final float density;
    /**
     * While true, updateParameters multiplies text size and margins by density; resetScale clears
     * it.
     */
    private boolean scaled = false;

    private int contentVersion = 0;
    private TaskBroker<?, ?> currentTask;
    private Drawable loadingImage = null;
    private int loadingImageId = 0;
    /**
     * CSS fragments that buildCssDataUri appends, in key iteration order. It is still empty when
     * the constructor builds the two user style sheets, so those sheets carry only the built-in
     * rules.
     */
    private final HashMap<String, String> extraCss;
    private int shadowWidth = -1;
    /**
     * Start offset handed to the paginator by createContent; only setStartIndex changes it.
     */
    protected int startIndex = 0;

    /** コンストラクタで指定可能なマージン定義 */
    public static class MarginSet {
        /**
         * A negative value passed to setMargins falls back to that side's default: 24 for left and
         * right, 10 for top and bottom.
         */
        public int marginLeft;
        public int marginRight;
        public int marginTop;
        public int marginBottom;
    }
    /**
     * extraCss and margins must exist before setMargins and buildCssDataUri run, because both read
     * them; the builder is filled before the style sheets are attached.
     */
    public AbstractBookEPUB(final Context context) {
        renderingController = new RenderingController(context, cache);
        dropShadows = new DropShadowSet(context);
        density = context.getResources().getDisplayMetrics().scaledDensity;
        extraCss = new HashMap<String, String>();
        margins = new MarginSet();
        // マージンの初期値を設定
        margins.marginLeft = 24;
        margins.marginRight = 24;
        margins.marginTop = 10;
        margins.marginBottom = 10;
        setMargins(margins);
        updateParameters();
        // レンダリング毎に共通のパラメータを設定。
        paginationBuilder.userStyleSheetLocationReflowable = buildCssDataUri("div, p, span, img, svg {max-width:100%;max-height:100%} body {margin: 0; width: auto !important; height: auto !important;} " + " pre {white-space: pre-wrap; word-break: break-all} ");
        paginationBuilder.userStyleSheetLocationPrepaginated = buildCssDataUri("div, p, span, img, svg {max-width:100%;max-height:100%} body {margin: 0} ");
    }
    /**
     * Returning null makes createContent return null without starting pagination.
     */
    protected abstract List<Chapter> loadChapters(EPUBPublication paramEPUBPublication);

    /**
     * May be null; createContent passes null on to loadChapters and then uses a null progression
     * direction.
     */
    protected abstract EPUBPublication getPublication();

    /**
     * @param contentMediaType 種別
     * @return RenderingControllerがレンダリングを提供できるタイプならtrue
     */
    public static boolean isRenderableType(final String contentMediaType) {
        // Matching is exact and case-sensitive, so a type carrying parameters such as "image/png;
        // q=1" is not renderable. A null type throws NullPointerException.
        return contentMediaType.equals("application/xhtml+xml")
                || contentMediaType.equals("application/x-dtbook+xml")
                || contentMediaType.equals("text/x-oeb1-document")
                || contentMediaType.equals("image/jpeg")
                || contentMediaType.equals("image/png")
                || contentMediaType.equals("image/gif")
                || contentMediaType.equals("image/svg+xml");
    }
    /**
     * 以降に提供するPageViewTypeが変わるかもしれないときに呼び出し、指定済みのPageViewTypeをリセットする
     */
    public final void resetPaginationLayout() {
        paginationBuilder.omfPageViewType = null;
    }
    public final float getTextSize() {
        // Returns the builder's integer scale rather than textSize: 125.0 with scaling off gives
        // 125, and 100.7 gives 100 because the value is truncated.
        return paginationBuilder.fontScale;
    }
    /**
     * フォントサイズの倍率を更新する
     *
     * @param nextSize フォントサイズの指定％値
     * @throws IllegalArgumentException 0.0F, POSITIVE_INFINITYの範囲外の値を指定したときはエラーとする
     */
    public void setTextSize(final float nextSize) {
        // The negated comparisons also reject NaN, since every comparison with NaN is false; zero,
        // negatives and infinity are rejected as well.
        if (!(0.0F < nextSize) || !(nextSize < Float.POSITIVE_INFINITY)) {
            throw new IllegalArgumentException();
        }
        textSize = nextSize;
        updateParameters();
    }
    public final void resetScale() {
        scaled = false;
        updateParameters();
    }
    /**
     * 実際にRenderingControllerなど下位オブジェクトに値を引き継ぐ
     */
    private void updateParameters() {
        // Each value is multiplied and then truncated toward zero. With density 2.0 and scaling
        // on, textSize 125.0 becomes 250 and a margin of 10 becomes 20; with scaling off the
        // values are copied as ints.
        final float scale = scaled ? density : 1.0F;
        paginationBuilder.fontScale = (int) (textSize * scale);
        paginationBuilder.topMargin = (int) (margins.marginLeft * scale);
        paginationBuilder.bottomMargin = (int) (margins.marginRight * scale);
        paginationBuilder.leftMargin = (int) (margins.marginTop * scale);
        paginationBuilder.rightMargin = (int) (margins.marginBottom * scale);
        paginationBuilder.startIndex = (int) (shadowWidth * scale);
    }
    @Override
    public final boolean isReflowable() {
        return paginationBuilder.layoutMode == BookEPUB.LayoutMode.REFLOWABLE;
    }
    @Override
    public final void setStartIndex(final int index) {
        startIndex = index;
    }
    /**
     * フォント設定を上書きする
     *
     * @param mode フォント設定の種別。nullの場合は例外
     */
    public final void setFontFace(final BookEPUB.FontFace mode) {
        if (mode == null) {
            throw new NullPointerException();
        }
        paginationBuilder.fontFace = mode;
    }
    @Override
    public final boolean isPageVisible(int pageWidth, final int pageHeight) {
        // A view narrower than it is tall shows one page. Otherwise the width is halved for a
        // spread, so 1600x1000 gives two pages of 800x1000. The builder is changed only when that
        // page passes fitsLayout, so a rejected size keeps the previous values.
        final boolean singlePage = pageWidth < pageHeight;
        if (!singlePage) {
            pageWidth /= 2;
        }
        if (!fitsLayout(pageWidth, pageHeight)) {
            return false;
        }
        paginationBuilder.singlePage = singlePage;
        paginationBuilder.pageWidth = pageWidth;
        paginationBuilder.pageHeight = pageHeight;
        return true;
    }
    @Override
    public final void setScrollDirection(final PageView.ScrollDirection direction) {
        paginationBuilder.scrollDirection = direction;
    }
    @Override
    public final void setAnimationType(final PageView.AnimationType type) {
        paginationBuilder.animationType = type;
    }
    @Override
    public final void setAdvertisementManager(final AdvertisementManager advertisementManager) {
        paginationBuilder.advertisementManager = advertisementManager;
    }
    private boolean fitsLayout(final int width, final int height) {
        // Uses the builder's leftMargin and topMargin, so the result follows the margins as last
        // computed by updateParameters.
        return ChapterLayout.isLargerThanDoubleMargins(width, height, paginationBuilder.leftMargin, paginationBuilder.topMargin);
    }
    @Override
    public final void setCoverImage(final Drawable drawable) {
        loadingImage = drawable;
    }
    @Override
    public final void setLoadingImageId(final int imageId) {
        loadingImageId = imageId;
    }
    @Override
    public final void setSelectionMode(final int selectionMode) {
        renderingController.selectionMode = selectionMode;
    }

    /**
     * Cancels without interrupting and forgets the task, so calling it again or with no task does
     * nothing.
     */
    private void cancelPendingTask() {
        if (currentTask != null) {
            currentTask.cancel(false);
            currentTask = null;
        }
    }
    @Override
    public void close() throws IOException {
        cancelPendingTask();
        final RenderingController controller = renderingController;
        // On the rendering looper itself the controller is destroyed directly and no message is
        // posted.
        if (Looper.myLooper() == RenderingController.getRenderingLooper()) {
            controller.destroy();
            return;
        }
        // レンダリングスレッドでの破棄が終わるまで待つ
        final CountDownLatch latch = new CountDownLatch(1);
        // The latch travels as the message object, and close returns only once it reaches zero.
        controller.handler.obtainMessage(3, latch).sendToTarget();
        try {
            latch.await();
        } catch (final InterruptedException e) {
            // An interrupt while waiting surfaces as an AssertionError rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }
    @Override
    public final PaginatedContent createContent(final TaskBroker<Serializable, ?> previousTask) {
        cancelPendingTask();
        final Serializable position = previousTask.value;
        // Returns null before touching the publication if the stored page size is too small for
        // the margins.
        if (!fitsLayout(paginationBuilder.pageWidth, paginationBuilder.pageHeight)) {
            return null;
        }
        final EPUBPublication publication = getPublication();
        final List<Chapter> chapters = loadChapters(publication);
        if (chapters == null) {
            return null;
        }
        renderingController.setHintedParameters(null);
        final PageProgressionDirection dir = publication == null ? null : publication.getPageProgressionDirection();
        final PaginationParameter parameters = paginationBuilder.build();
        // フォントを読み込む
        RenderingController.getExecutor().execute(new RenderingController$24(renderingController, parameters.fontSet));
        // 組版タスクを起動する
        currentTask = new TaskBroker<>(null);
        final Paginator.Starter starter = new Paginator.Starter();
        starter.cancelBroker = currentTask;
        starter.renderingController = renderingController;
        starter.publication = publication;
        starter.chapters = chapters;
        starter.progressionDirection = dir;
        starter.parameter = parameters;
        starter.maxSheets = contentVersion;
        starter.startPosition = position;
        starter.cache = cache;
        starter.windowSize = columnCount;
        LoadingImage.Builder imageBuilder;
        // A loading image is supplied only when an image id or a drawable has been set; otherwise
        // the paginator gets null.
        if (loadingImageId == 0 && loadingImage == null) {
            imageBuilder = null;
        } else {
            imageBuilder = new LoadingImage.Builder();
            imageBuilder.index = loadingImageId;
            imageBuilder.drawable = loadingImage;
        }
        starter.loadingImageBuilder = imageBuilder;
        starter.dropShadowSet = dropShadows;
        starter.startOffset = startIndex;
        PaginatedContent result = null;
        try {
            // Blocks the caller until pagination ends without reacting to interrupts. A cancelled
            // task yields null, and a failure inside the task becomes an AssertionError.
            result = (PaginatedContent) starter.start().getUninterruptibly();
        } catch (final CancellationException e) {
            // キャンセルされた場合はnullを返す
        } catch (final ExecutionException e) {
            throw new AssertionError();
        }
        return result;
    }

    /**
     * @param style CSS文を含むString
     * @return 追加CSSを連結したスタイルのdata URI
     */
    private String buildCssDataUri(final String style) {
        // Appends each extraCss value to the style and wraps the Base64 of the result's bytes in a
        // data:text/css URI; Base64.DEFAULT breaks the encoded text into lines of 76 characters.
        String ret = style;
        for (final String key : extraCss.keySet()) {
            ret = ret + extraCss.get(key);
        }
        return "data:text/css;charset=utf-8;base64," + Base64.encodeToString(ret.getBytes(), Base64.DEFAULT);
    }
    protected final void setJsonContainer(final boolean jsonContainer) {
        paginationBuilder.jsonAdvanced = jsonContainer;
    }
    public final void setExternalMediaPlayer(final boolean externalMediaPlayer) {
        paginationBuilder.fixedLayout = externalMediaPlayer;
    }
    public final void setMargins(final MarginSet newMargins) {
        // null restores all four defaults. Otherwise each side is checked on its own, so {-1, 30,
        // 5, -2} becomes {24, 30, 5, 10}. The builder is recomputed afterwards, so fitsLayout sees
        // the new margins at once.
        if (newMargins == null) {
            // 初期化
            margins.marginLeft = 24;
            margins.marginRight = 24;
            margins.marginTop = 10;
            margins.marginBottom = 10;
        } else {
            if (newMargins.marginLeft >= 0) {
                margins.marginLeft = newMargins.marginLeft;
            } else {
                margins.marginLeft = 24;
            }
            if (newMargins.marginRight >= 0) {
                margins.marginRight = newMargins.marginRight;
            } else {
                margins.marginRight = 24;
            }
            if (newMargins.marginTop >= 0) {
                margins.marginTop = newMargins.marginTop;
            } else {
                margins.marginTop = 10;
            }
            if (newMargins.marginBottom >= 0) {
                margins.marginBottom = newMargins.marginBottom;
            } else {
                margins.marginBottom = 10;
            }
        }
        updateParameters();
    }
    public final void disableCustomStyle() {
        paginationBuilder.pageBreakEnabled = false;
    }
    public final void setFontName(final String name) {
        // Rejecting null here keeps a null family name out of the builder.
        if (name == null) {
            throw new NullPointerException();
        }
        paginationBuilder.standardFontFamily = name;
    }
}
