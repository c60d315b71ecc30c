/*
 * Splits the viewport into a grid of half-viewport tiles at the current scale and asks the
 * callback for a rendered sheet per tile. Requests go out one at a time, nearest tile to the
 * viewport center first. The setters for enabled state, page index, scale and viewport lead to
 * requestTiles, which builds the grid, picks a tile, may evict the least needed rendered tile once
 * twelve are held, and sends a request; pendingTile blocks further requests until the result
 * arrives. Finished tiles go into renderedTiles, which iteration exposes as sheets, and clear or
 * discardTiles free their bitmaps.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * ビューポートをタイルに分割し、スケーリングされたシートを順に要求する
 */
public final class ScaledSheetTiler implements Iterable<RenderedSheet> {
    /**
     * Once renderedTiles holds this many tiles, a new request must first evict one, chosen by
     * tileOrdering.
     */
    private static final int MAX_TILES = 12;
    /**
     * Ranks tiles from most to least needed, and pickLeastNeeded evicts its maximum. Non-stale
     * tiles come first, then tiles whose scale ratio to the current scale is nearer 1, then tiles
     * nearer the viewport center, and last the reverse of the natural tile order.
     */
    private final Ordering<Tile> tileOrdering = new Ordering<Tile>() {
        @Override
        public int compare(Tile lhs, Tile rhs) {
            boolean lhsStale = lhs.isStaleFor(currentIndex);
            boolean rhsStale = rhs.isStaleFor(currentIndex);

            // The ratio is always at least 1, so being too large counts the same as being too
            // small: at scale 2, tiles at 1 and at 4 both score 2.
            float lhsScale = (lhs.scale >= scale)
                    ? (lhs.scale / scale)
                    : (scale / lhs.scale);
            float rhsScale = (rhs.scale >= scale)
                    ? (rhs.scale / scale)
                    : (scale / rhs.scale);

            float x = viewport.centerX();
            float y = viewport.centerY();

            float lhsDx = lhs.bounds.exactCenterX() - x;
            float lhsDy = lhs.bounds.exactCenterY() - y;
            float rhsDx = rhs.bounds.exactCenterX() - x;
            float rhsDy = rhs.bounds.exactCenterY() - y;

            // Squared distances are enough because only their order matters, which avoids a square
            // root.
            return ComparisonChain.start()
                    .compareFalseFirst(lhsStale, rhsStale)
                    .compare(lhsScale, rhsScale)
                    .compare((lhsDx * lhsDx) + (lhsDy * lhsDy), (rhsDx * rhsDx) + (rhsDy * rhsDy))
                    .compare(rhs, lhs)
                    .result();
        }
    };

    /**
     * コールバック
     */
    private final Callback callback;

    /**
     * タイルのリスト
     */
    private final Set<Tile> allTiles = new HashSet<Tile>();

    /**
     * 処理中のタイル
     */
    private Tile pendingTile = null;
    
    /**
     * すでに描画済みのタイルリスト
     */
    private final SortedSet<Tile> renderedTiles = new TreeSet<Tile>();
    
    /**
     * タイル表示が有効か
     */
    private boolean enabled = false;

    /**
     * 表示のページインデックス
     */
    private int currentIndex = Integer.MIN_VALUE;

    /**
     * ビューポートのスケール
     */
    private float scale = 1.0f;

    /**
     * ビューポート
     */
    private RectF viewport = null;

    /**
     * コンストラクタ
     */
    public ScaledSheetTiler(Callback callback) {
        // A null callback fails here with NullPointerException rather than on the first request.
        this.callback = Preconditions.checkNotNull(callback);
    }

    /**
     * enabled 状態を設定する
     *
     * @param enabled 設定するenabled状態
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling starts requests right away; when disabled, a result still in flight is thrown
        // away on arrival.
        this.requestTiles();
    }

    /**
     * 描画のページインデックスを設定する
     *
     * @param target 設定するインデックス
     */
    public final void setCurrentIndex(int target) {
        this.currentIndex = target;
        this.requestTiles();
    }

    /**
     * ビューポートのスケールとビューポートを設定する
     *
     * @param scale 拡大率
     */
    public final void setScaleAndViewport(float scale, RectF viewPort) {
        float oldScale = this.scale;
        RectF oldViewport = this.viewport;
        this.scale = scale;
        this.viewport = viewPort;
        // RectF values are compared by content, so passing an equal rectangle with the same scale
        // sends no new request.
        if (scale != oldScale || !Objects.equal(viewPort, oldViewport)) {
            this.requestTiles();
        }
    }

    /**
     * 描画済みのタイルを無効にする
     * 現在のスケールのタイルは再描画の対象として残し、それ以外のスケールのタイルは破棄する
     *
     * @param currentIndex  対象のページインデックス。Integer.MIN_VALUE ならすべてのタイルが対象
     */
    public final void discardTiles(int currentIndex) {
        Iterator<Tile> tileItor = this.renderedTiles.iterator();
        while (tileItor.hasNext()) {
            Tile tile = tileItor.next();
            // With a specific index, only tiles visible at that index are touched; tiles that are
            // hidden or whose sheet excludes the index stay as they are.
            if (currentIndex != Integer.MIN_VALUE && !tile.isVisibleAt(currentIndex)) {
                continue;
            }

            // Marking a tile invisible lets pickNearestTile choose it again, while its old sheet
            // still appears during iteration.
            if (tile.scale == this.scale) {
                // 現在のスケールのタイルは再描画の対象にする
                tile.visible = false;
            }
            else {
                // スケールの異なるタイルは破棄する
                tile.recycle2();
                // Removal must go through the iterator, since removing from the TreeSet directly
                // during iteration would throw ConcurrentModificationException.
                tileItor.remove();
            }
        }
        
        this.requestTiles();
    }
    
    /**
     * 指定したタイルを削除する
     */
    private void discardTile(Tile tile) {
        // Frees the tile's bitmap and detaches its sheet before removing it, so the same tile
        // object can be filled again by a later request.
        tile.recycle2();
        this.renderedTiles.remove(tile);
    }

    /**
     * すべてのタイルをクリアする
     */
    public final void clear() {
        // タイルをすべてクリアする
        for (Tile tile : this.renderedTiles) {
            tile.recycle2();
        }
        // allTiles is emptied so the next requestTiles rebuilds the grid from scratch. Resetting
        // pendingTile below makes an in-flight callback see a different tile and free its result,
        // and no new request is started here.
        this.allTiles.clear();
        this.renderedTiles.clear();

        // 保留中のタイルもクリアする
        this.pendingTile = null;
    }
    
    /**
     * 必要なら新しいタイルを要求する
     */
    final void requestTiles() {
        // Only one request is in flight at a time, and nothing can be tiled before a viewport is
        // set.
        if (!this.enabled || this.pendingTile != null || this.viewport == null) {
            return;
        }

        // Pruning drops tiles that have no sheet, so the rebuilt grid reflects only the current
        // viewport and scale. Tiles holding a sheet stay, and equal new tiles are not added beside
        // them because equality uses scale, top and left.
        this.pruneTiles();
        this.createTiles();

        // これから描画するタイルを選ぶ
        final Tile candidate = this.pickNearestTile();
        if (candidate == null) {
            // 描画すべきタイルがない
            return;
        }

        // ヒープを再利用するためにタイルデータを空にする
        this.discardTile(candidate);

        // 必要ならもっとも不要なタイルも削除する
        Tile least = this.pickLeastNeeded();
        if (least != null) {
            // A positive result means the candidate ranks after the least needed tile, so evicting
            // that tile for it would gain nothing and no request is made.
            if (this.tileOrdering.compare(candidate, least) > 0) {
                return;
            }
            // Eviction happens only once the cap is reached, which keeps the count from growing
            // past it.
            this.discardTile(least);
        }

        // シートを要求する
        ListenableFuture<RenderedSheet> result
                = this.callback.requestSheet(candidate.scale, candidate.bounds);

        // 結果を待ち受ける
        if (result == null) {
            // The callback could not start a request, so pendingTile stays null and a later setter
            // call can try again.
            return;
        }
        // Set only once a request exists; from here until the callback runs, requestTiles returns
        // early.
        this.pendingTile = candidate;
        // The callback is run through the executor from LooperExecutor.current(), taken when the
        // request is made.
        Futures.addCallback(result, new SuccessCallback<RenderedSheet>() {
            @Override public void onSuccess(final RenderedSheet sheet) {
                // A result is stale if tiling was disabled or clear reset pendingTile in the
                // meantime. Its bitmap is then recycled instead of stored, and pendingTile is
                // cleared only if it still points at this tile.
                if (!enabled || pendingTile != candidate) {
                    if (pendingTile == candidate) {
                        pendingTile = null;
                    }
                    if (sheet != null) {
                        // 無効化またはクリアされた後なので結果を破棄する
                        SheetImage image = sheet.image;
                        Bitmap bitmap = image.takeBitmap();
                        bitmap.recycle();
                    }
                    return;
                }

                final Tile target = candidate;
                if (sheet != null) {
                    // The tile becomes visible and is inserted into renderedTiles, ordered by
                    // scale, top and left, before the callback is told of the change.
                    target.sheet = sheet;
                    target.visible = true;
                    renderedTiles.add(target);

                    callback.onChanged();

                    // Marking the tile invisible once its image is ready also makes it stale in
                    // tileOrdering, and lets pickNearestTile consider it again.
                    sheet.image.runWhenReady(new Runnable() {
                        @Override public void run() {
                            // イメージの準備ができたら再描画の対象にして次のタイルを要求する
                            target.visible = false;
                            requestTiles();
                        }
                    },LooperExecutor.current());
                }
                
                pendingTile = null;

                // A missing sheet, or one already at GOOD quality, moves straight on to the next
                // tile; for other qualities the next request waits for the ready callback above.
                if (sheet == null || sheet.image.drawResult.quality == ImageQuality.GOOD) {
                    requestTiles();
                }
            }
        },LooperExecutor.current());
    }

    /**
     * シートを持たないタイルを削除する
     */
    private void pruneTiles() {
        Iterator<Tile> iterator = this.allTiles.iterator();
        while (iterator.hasNext()) {
            Tile tile = iterator.next();
            if (tile.sheet == null) {
                iterator.remove();
            }
        }
    }

    private void createTiles() {
        // ビューポートの縦横それぞれ半分の大きさのタイルに分割する
        final int tileWidth = Math.max(1, Math.round(this.viewport.width() / 2));
        // Math.max keeps each step at least 1, so a tiny viewport cannot stall the loops below.
        final int tileHeight = Math.max(1, Math.round(this.viewport.height() / 2));
        // The grid is aligned to multiples of the tile size, so tiles recur with the same bounds
        // as the viewport pans and match existing ones. Example: a viewport of 100–500 by 0–300
        // gives 200 by 150 tiles, with columns at 0, 200 and 400 and rows at 0 and 150, six tiles
        // in all.
        for (int x = (int) Math.floor(this.viewport.left / tileWidth) * tileWidth;
                x < this.viewport.right;
                x += tileWidth) {
            for (int y = (int) Math.floor(this.viewport.top / tileHeight) * tileHeight;
                    y < this.viewport.bottom;
                    y += tileHeight) {
                final Rect bounds = new Rect(x, y, x + tileWidth, y + tileHeight);
                Tile tile = new Tile(this.scale, bounds);
                this.allTiles.add(tile);
            }
        }
    }

    private Tile pickNearestTile() {
        Tile target = null;

        float x = this.viewport.centerX();
        float y = this.viewport.centerY();

        double minD = Double.POSITIVE_INFINITY;
        for (Tile tile : this.allTiles) {
            // Tiles already visible at the current index with a GOOD image need nothing more.
            // isVisibleAt checks for a sheet first, so the image is only read when a sheet exists.
            if (tile.isVisibleAt(this.currentIndex) && tile.sheet.image.drawResult.quality == ImageQuality.GOOD) {
                continue;
            }

            if (tile.scale != this.scale) {
                // 直近のビューポートのスケールと異なる場合は無視する
                continue;
            }

            final double dx = tile.bounds.exactCenterX() - x;
            final double dy = tile.bounds.exactCenterY() - y;
            // On a tie the first tile met wins, in HashSet iteration order, which is unspecified.
            final double d = Math.hypot(dx, dy);
            if (d < minD) {
                minD = d;
                target = tile;
            }
        }

        return target;
    }

    private Tile pickLeastNeeded() {
        if (this.renderedTiles.size() < MAX_TILES) {
            // 上限数に達していなければ選ばない
            return null;
        }

        // renderedTiles からの順序で選択する
        return this.tileOrdering.max(this.renderedTiles);
    }

    /**
     * A lazy view: sheets are read from renderedTiles as iteration proceeds in scale, top, left
     * order, so the tiler must not be changed while it is being iterated.
     */
    @Override public Iterator<RenderedSheet> iterator() {
        return Iterators.transform(this.renderedTiles.iterator(), new Function<Tile, RenderedSheet>() {
            @Override public RenderedSheet apply(Tile input) {
                return input.sheet;
            }
        });
    }

    /**
     * シートタイルを表す
     */
    final static class Tile implements Comparable<Tile> {
        /**
         * scale and bounds are final and define equality, ordering and hash, so a tile keeps its
         * place in both sets while sheet and visible change over its life.
         */
        public final float scale;
        public final Rect bounds;
        public RenderedSheet sheet;
        public boolean visible;

        public Tile(float scale, Rect bounds) {
            this.scale = scale;
            this.bounds = bounds;
        }

        @Override public int compareTo(Tile o) {
            return this.compareOrder(o);
        }

        @Override public boolean equals(Object obj) {
            return obj instanceof Tile && this.compareOrder((Tile) obj) == 0;
        }

        /**
         * Consistent with equals, since equal tiles share scale, top and left.
         */
        @Override public int hashCode() {
            return Float.floatToRawIntBits(this.scale)
                    ^ this.bounds.top
                    ^ (this.bounds.left << 16);
        }

        /**
         * right and bottom are not compared, so two tiles with the same scale and top-left corner
         * count as equal.
         */
        private int compareOrder(Tile o) {
            return ComparisonChain.start()
                    .compare(this.scale, o.scale)
                    .compare(this.bounds.top, o.bounds.top)
                    .compare(this.bounds.left, o.bounds.left)
                    .result();
        }

        /**
         * visible で、シートが指定したインデックスを含んでいれば{@code true}を返す
         *
         * @param index この領域に含まれているかを調べるインデックス
         */
        public boolean isVisibleAt(int index) {
            return this.visible && this.sheet != null && this.sheet.containsIndex(index);
        }

        /**
         * シートを持ち、visible でないかシートが指定したインデックスを含んでいなければ {@code true} を返す
         *
         * @param targetIndex この領域に含まれているかを調べるインデックス
         */
        public boolean isStaleFor(int targetIndex) {
            // A tile without a sheet is never stale; one with a sheet is stale once it is hidden
            // or its sheet no longer covers the target index.
            return this.sheet != null && (!this.visible || !this.sheet.containsIndex(targetIndex));
        }

        /**
         * Takes the bitmap out of the sheet's image and recycles it, then resets the tile so it
         * can be requested again; a tile without a sheet is left alone.
         */
        public void recycle2() {
            if (this.sheet == null) {
                return;
            }

            SheetImage image = this.sheet.image;
            Bitmap bitmap = image.takeBitmap();
            bitmap.recycle();

            this.sheet = null;
            this.visible = false;
        }
    }

    /**
     * コールバック
     *
     * @see ScaledSheetTiler
     */
    public interface Callback {
        /**
         * 状態の変化を通知する
         */
        void onChanged();

        /**
         * 新しいシートを要求する
         *
         * @param scale シートをレンダリングするのに適したスケール
         * @param region シートを要求する領域
         * @return 新しいシート。要求できなかった場合は null
         */
        ListenableFuture<RenderedSheet> requestSheet(float scale, Rect region);
    }
}
