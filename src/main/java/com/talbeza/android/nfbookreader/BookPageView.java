/*
 * PageView for books that turns taps into link navigation and double taps into zoom, and reports
 * the current position as URI strings. Each operation branches on isComic, delegating to comicView
 * or novelView and doing nothing when the chosen view is null. A single tap on a relative link
 * reaches loadAdvertisement, which hands the reference to the content proxy according to its seek
 * state. getBookmarkURI and getBookmarkURIs turn page references into strings, using null for
 * references that are not strings.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talbeza.android.nfbookreader.rendering.ComicContentOperatorProxy;
import com.talbeza.android.nfbookreader.rendering.ContentOperatorProxy;

import java.io.Serializable;
import java.util.EventListener;
import java.util.List;

public class BookPageView extends PageView {
    /**
     * Alpha 0x80 out of 0xff makes the orange about half transparent over the page.
     */
    public static final int highlightColor = Color.argb(0x80, 0xff, 0x99, 0); // オレンジ色
    private static final int omfFrameColor = Color.rgb(0xff, 0x80, 0);

    private ExternalLinkListener externalLinkListener;

    public interface ExternalLinkListener extends EventListener {
    }

    /**
     * Handles gestures for one BookPageView; the constructor rejects null so the callbacks can use
     * pageView without checking.
     */
    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {

        protected final BookPageView pageView;
        public GestureListener(BookPageView pageView) {
            if (pageView == null) {
                throw new NullPointerException();
            }
            this.pageView = pageView;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            String link = pageView.getLinkAt(e.getX(), e.getY());
            if (link == null) {
                return false;
            }
            Uri uri = Uri.parse(link);
            if (uri.isAbsolute()) {
                // URL形式(http?://, file:// など)は何もしない

            } else {
                // フラグメント指定等
                pageView.loadAdvertisement(link);
            }
            return true;
        }

        /**
         * Toggles zoom: at exactly 1.0 it zooms to 2.0 centred on the tap, and at any other scale
         * it returns to 1.0, so a second double tap after zooming restores 1.0.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (pageView.getScale() == 1.0f) {
                // ダブルタップ位置を中心に拡大
                PointF point = new PointF(e.getX(), e.getY());
                // scale is set even when neither comic nor novel view exists to zoom.
                pageView.scale = 2.0f;
                if (pageView.isComic) {
                    if (pageView.comicView != null) {
                        pageView.comicView.setScaleAt(2.0f, point);
                    }
                } else if (pageView.novelView != null) {
                    pageView.novelView.setScaleAt(2.0f, point);
                }
            } else {
                pageView.setScale(1.0f);
            }
            return true;
        }
    }

    public BookPageView(Context context) {
        this(context, null);
    }

    public BookPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The four-argument GestureDetector gets a null Handler and true to ignore multitouch
        // gestures.
        setGestureDetector(new GestureDetector(context, new GestureListener(this), null, true));
        // Both scroll indicators wrap the configured StaticConfig icons in FadeInFadeOutDrawable.
        setHorizontalScrollIndicator(getDefaultHorizontalScrollIndicator());
        setVerticalScrollIndicator(getDefaultVerticalScrollIndicator());
    }

    private Drawable getDefaultHorizontalScrollIndicator() {
        Drawable icon = getResources().getDrawable(StaticConfig.scrollHorizontalIcon);
        return new FadeInFadeOutDrawable(icon);
    }

    private Drawable getDefaultVerticalScrollIndicator() {
        Drawable icon = getResources().getDrawable(StaticConfig.scrollVerticalIcon);
        return new FadeInFadeOutDrawable(icon);
    }

    /**
     * 本を指定されたURIの位置まで開いて表示する。
     */
    public void openBook(Book book, String uri) {
        setContentsWithPage(book, uri);
    }

    /**
     * OMF機能を有効／無効に設定する。
     * @param enabled 有効にするならtrue
     */
    private void setOMFEnabled(boolean enabled) {
        // Enabling lets the dynamic scale shrink only to 1.0 and shows an orange frame with 20 of
        // inter-page space. Disabling restores StaticConfig.defaultScale, frame color 0 (fully
        // transparent) and no space.
        setMinDynamicScale(enabled ? 1.0f : StaticConfig.defaultScale);
        int frameColor;
        if (enabled) {
            frameColor = omfFrameColor;
        } else {
            frameColor = 0;
        }
        setScalingFrameColor(frameColor);
        int space;
        if (enabled) {
            space = 20;
        } else {
            space = 0;
        }
        setInterpageSpace(space);
    }

    /**
     * 現在のページのURIを取得する。
     *
     * @return URI(フラグメント含み。途中のページフラグメントが不明な場合はフラグメント未指定)
     */
    public String getBookmarkURI() {
        Serializable ref = getPageReference();
        // instanceof is false for null, so a missing reference also yields null.
        if (!(ref instanceof String)) {
            return null;
        }
        return (String) ref;
    }

    /**
     * 現在表示しているページ集合のURIリストを取得する。
     *
     * @return
     * URIのリスト(フラグメント含み。途中のページフラグメントが不明な場合はフラグメント未指定)
     * URIの取得に失敗したページの場合はnullが格納される。
     */
    public String[] getBookmarkURIs() {
        List<Serializable> refs = getPageReferenceList();
        int count = refs.size();
        // The array has one slot per reference, in the same order, so index i matches the i-th
        // page of the current set.
        String[] uris = new String[count];
        for (int i = 0; i < count; ++i) {
            Serializable ref = refs.get(i);
            if (ref instanceof String) {
                uris[i] = (String) ref;
            } else {
                uris[i] = null;
            }
        }
        return uris;
    }

    /**
     * 指定された座標に対応するリンクURLを取得する。
     *
     * @param x
     *            座標x
     * @param y
     *            座標y
     * @return 指定座標のリンクターゲットに対応するURL，リンクターゲット情報がない場合はnull
     */
    public final String getLinkAt(float x, float y) {
        LinkTarget target;
        if (isComic) {
            if (comicView != null) {
                target = comicView.findLinkTargetAt(x, y);
            } else {
                target = null;
            }
        } else {
            if (novelView != null) {
                target = novelView.getLinkTargetAt(x, y);
            } else {
                target = null;
            }
        }
        if (target == null) {
            return null;
        }
        // A target's url wins; otherwise its target is used only when it is a String. For example,
        // a target with url null and target "#p12" yields "#p12".
        if (target.url != null) {
            return target.url;
        }
        if (target.target instanceof String) {
            return (String) target.target;
        }
        return null;
    }

    public ExternalLinkListener getExternalLinkListener() {
        return externalLinkListener;
    }

    public void setExternalLinkListener(ExternalLinkListener externalLinkListener) {
        this.externalLinkListener = externalLinkListener;
    }

    /**
     * 指定されたリファレンスの位置へ移動する要求を発する。
     * @param reference 移動先のリファレンス
     */
    public final void loadAdvertisement(String reference) {
        // Seeks the shown view to reference. It first asks the view to redraw, then acts by the
        // proxy's seekState: while a reference is awaited it paginates toward it, while paginating
        // it stores the reference to resolve afterwards, and when idle or already resolving it
        // resolves at once.
        if (isComic) {
            if (comicView != null) {
                comicView.requestRedraw();
                ComicContentOperatorProxy proxy = comicView.contentOperatorProxy;
                switch (proxy.seekState) {
                    case REQUESTING_REFERENCE:
                        proxy.paginate(reference);
                        return;
                    case PAGINATING:
                        // ページ分割後に解決する
                        proxy.seekReference = reference;
                        return;
                    case RESOLVING_REFERENCE:
                    case IDLE:
                        proxy.resolveReference(reference);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // The novel branch follows the same seek-state rules through novelView's contentProxy,
            // after notifying the draw listener.
            if (novelView != null) {
                novelView.notifyDrawListener();
                ContentOperatorProxy proxy = novelView.contentProxy;
                switch (proxy.seekState) {
                    case REQUESTING_REFERENCE:
                        proxy.paginate(reference);
                        return;
                    case PAGINATING:
                        // ページ分割後に解決する
                        proxy.seekReference = reference;
                        return;
                    case RESOLVING_REFERENCE:
                    case IDLE:
                        proxy.resolveReference(reference);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
