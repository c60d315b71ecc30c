/*
 * Abstract page that the rendering code draws and queries. It pairs read-only accessors for size,
 * bounds, labels, links, paths and indexes with a per-page State that carries drawing and input
 * handling. At most one State is out at a time: takeState refuses while the stateTaken flag is
 * set, and AbstractState.release clears that flag on the owning page. Subclasses supply
 * createState and the accessors, and callers must release each state before taking another from
 * the same page.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.concurrent.AbstractLockToken;
import com.talbeza.android.nfbookreader.concurrent.LockToken;
import com.talbeza.android.nfbookreader.epub.BookEPUB;
import com.talbeza.util.epub.SpreadLayoutSpec;

/**
 * 「ページ」の抽象的な表現
 *
 * rendering パッケージの他のクラスは、このクラス経由でページの内容をレンダリングする。
 */
public abstract class Page {
    /**
     * {@code Page} ごとの状態
     *
     * 解放されるまで、同じ {@code Page} から別の状態を取得することはできない
     */
    public interface State extends LockToken {
        /**
         * Draws the page using the bitmap, scale and bounds in the parameter; the one-page sheet
         * passes null for the detector and false for disableAreaSelection.
         */
        DrawResult draw(Canvas canvas, RenderingParameter parameter,
                        Sheet.AnomalyPageSizeDetector detector, boolean disableAreaSelection);

        /**
         * この状態に {@link SelectionListener} を設定する
         *
         * @param selectionListener 設定するリスナー
         */
        void setSelectionListener(SelectionListener selectionListener);

        /**
         * 指定点へのタッチを処理し、その結果を返す
         */
        boolean handleTouch(PointF touchedAt);

        /**
         * 相対位置に変換されたタッチイベントを渡す
         */
        void dispatchRelocatedEvent(RelocatedMotionEvent event);

        /**
         * 指定されたリンク先へ移動する
         * @param href リンク先
         */
        void onNavigate(final String href, int direction);

        /**
         * テキスト選択が始まったときに呼び出される (onSelectionEnd と対)
         */
        void onSelectionStart();

        /**
         * テキスト選択が終わったときに呼び出される (onSelectionStart と対)
         */
        void onSelectionEnd();

        /**
         * テキスト選択用のタッチイベントを渡す
         * @param event
         */
        void dispatchSelectionEvent(SelectionMotionEvent event);

        /**
         * ユーザー操作の通知を受け取るリスナーを設定する
         *
         * @param listener 設定するリスナー
         */
        void setUserEventListener(UserEventListener listener);

        /**
         * スクロール状態を与える
         *
         * @param scrollState 設定する状態
         */
        void applyScrollState(PageView.ScrollState scrollState);
    }

    /**
     * 状態が取得済みで、まだ解放されていなければ true
     */
    private boolean stateTaken = false;

    /**
     * このページの状態を返す
     *
     * @throws IllegalStateException 取得済みの状態が解放されていない場合
     */
    public final State takeState() {
        if (this.stateTaken) {
            // A previous state has not been released yet, and handing out another would give the
            // same page two owners.
            throw new IllegalStateException();
        }

        // createState runs before the flag is set, so if it throws, the page stays free for
        // another attempt.
        final AbstractState state = createState();
        // The flag is set whatever createState returns, and only AbstractState.release clears it.
        this.stateTaken = true;
        return state;
    }

    /**
     * 既定では {@link #getPageCount()} の値を返す
     */
    public int getPageSpan(){
        // Subclasses that span a different number of pages can override this; the default reuses
        // the count value.
        return this.getPageCount();
    }

    /**
     * 新しい状態を生成する
     */
    protected abstract AbstractState createState();

    /**
     * ページのサイズを返す
     */
    public abstract Size2D getSize();

    /**
     * レイアウトモードを返す
     */
    public abstract BookEPUB.LayoutMode getLayoutMode();

    /**
     * ページの境界を返す
     */
    public abstract RectF getBounds();

    /**
     * ページのスケーリングの設定を返す
     */
    public abstract ScaleSetting getScaleSetting();

    /**
     * ページに関連付けられたデータを返す
     */
    public abstract Object getPageData();

    /**
     * 無効にする
     */
    public abstract void invalidate();

    /**
     * このページのインデックスを返す
     */
    public abstract int getPageCount();

    /**
     * このページにタッチした個所に {@link LinkTarget} が存在すれば返す
     */
    public abstract LinkTarget getLinkTargetAt(PointF point);

    /**
     * The one-page sheet exposes this array unchanged through its own getPaths.
     */
    public abstract Path[] getPaths();

    /**
     * The one-page sheet returns these offsets for any point as its getOffsetAt result.
     */
    public abstract int[] getPixelOffsets();

    /**
     * このページの背景色を返す
     */
    public abstract int getFirstPageIndex();

    /**
     * このページのタイトルを返す
     */
    public abstract String getPageTitle();

    /**
     * このページのインデックスを返す
     */
    public abstract Index getIndex();

    /**
     * このページの拡大縮小処理の種類に対応するフラグを返す
     */
    public abstract int getScaleLevel();

    /**
     * 指定点にあるリンクを返す
     */
    public abstract LinkTarget getLinkAt(PointF point);

    /**
     * 指定点のデータ文字列を返す
     */
    public abstract String getTextAt(PointF point);

    /**
     * 指定点にある第1パスを返す
     */
    public abstract Path getPathAt(PointF point);

    /**
     * このページのレンディションレイアウトを返す
     */
    public abstract SpreadLayoutSpec.RenditionLayout getRenditionLayout();

    /**
     * このページのページ単位のレンディションレイアウトを返す
     */
    public abstract SpreadLayoutSpec.RenditionLayout getPageRenditionLayout();

    /**
     * {@link Page} の {@link State} を実装するための基底クラス
     *
     * 解放されると、所属する {@link Page} から再び状態を取得できるようになる。
     */
    public abstract class AbstractState extends AbstractLockToken implements State {
        /**
         * Being an inner class with a protected constructor, each state is bound to the Page
         * instance that created it, which lets release reach that page's flag.
         */
        protected AbstractState() {}

        @Override
        public void release() {
            super.release();
            // Clearing the owning page's flag after the lock token's own release reopens takeState
            // for that page.
            stateTaken = false;
        }
    }

}
