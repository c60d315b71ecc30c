/*
 * Binds the abstract book to one OCFContainer. It selects the default publication or a named one,
 * turns its spine into Chapters whose URIs are resolved through a converter created for the
 * container, and derives metadata, the highlight set and the external media player flag from that
 * publication. The constructor and setPublicationName both rebuild the HighlightSet from the
 * chapter list and refresh the media player flag, which keeps them in step with what createContent
 * will paginate. Runtime settings go to the RenderingController as handler messages or as tasks on
 * its executor. close shuts the controller down before closing and unregistering the container.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Rect;

import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.ExtraHighlight;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.talbeza.android.nfbookreader.rendering.HighlightChangeListener;
import com.talbeza.android.nfbookreader.rendering.VideoSettingCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbeza.util.epub.AbstractJSONContainer;
import com.talbeza.util.epub.EPUBPublication;
import com.talbeza.util.epub.ManifestItem;
import com.talbeza.util.epub.OCFContainer;
import com.talbeza.util.epub.Rectangle;
import com.talbeza.util.epub.SpreadLayoutSpec;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OCFContainer内のコンテンツを扱うBookの実装。
 */
public class BookEPUB extends AbstractBookEPUB {
    /**
     * null selects the container's default publication; getPublication and updateMediaPlayerFlag
     * both read it.
     */
    private String publicationName;
    protected final OCFContainer container;
    protected final OCFContentProvider.URIConverter uriConverter;
    /**
     * True only when the publication's first "mediaplayer" metadata value is "external";
     * recomputed at construction and on each change of publication.
     */
    protected boolean externalMediaPlayer;

    /**
     * loadChapters runs here with nonLinearSpineMode still null, so non-linear spine items are
     * kept in the initial highlight set. It relies on uriConverter being assigned first.
     */
    public BookEPUB(final Context context, final OCFContainer container)
    {
        super(context);
        if (container == null) {
            throw new NullPointerException("container");
        }
        this.container = container;
        this.uriConverter = OCFContentProvider.createURIConverter(container);
        List<Chapter> initialChapters = loadChapters(container.getPublication());
        if (initialChapters != null) {
            renderingController.setHighlightSet(new HighlightSet(initialChapters));
        }
        updateMediaPlayerFlag();
        if (container instanceof AbstractJSONContainer) {
            setJsonContainer(true);
        } else {
            setJsonContainer(false);
        }
    }
    @Override
    public void close() throws IOException {
        super.close();
        // The container is found through the converter rather than the field, and the converter's
        // entry is removed even when no container was found.
        final OCFContainer container = OCFContentProvider.findContainer(uriConverter);
        if (container != null) {
            container.close();
        }
        OCFContentProvider.removeContainer(uriConverter);
    }
    /**
     * 名前が指定されていればそのPublicationを、されていなければ既定のPublicationを返す。
     */
    @Override
    protected final EPUBPublication getPublication() {
        return publicationName == null ? container.getPublication() : container.openPublication(publicationName);
    }
    @Override
    public final boolean loadMetadata() {
        // A missing date or title becomes an empty string, and only the first author is kept; an
        // empty author array gives an empty author. The date is formatted as yyyy-MM-dd in the
        // default time zone.
        final EPUBPublication publication = getPublication();
        if (publication == null) {
            return false;
        }

        final Date date = publication.getPublicationDate();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        publishedDate = date != null ? dateFormat.format(date) : "";

        final String name = publication.getTitle();
        title = name == null ? "" : name;

        final String[] authors = publication.getAuthors();
        author = authors.length == 0 ? "" : authors[0];
        return true;
    }
    @Override
    public final void setPublicationName(final String name) {
        final String old = publicationName;
        publicationName = name;
        // Nothing is rebuilt when the name is unchanged, meaning both are null or the strings are
        // equal. Otherwise a name that cannot be opened falls back to the default publication, and
        // the highlight set is replaced only if some publication exists.
        if (!((old == null && name == null) || (old != null && name != null && old.contentEquals(name)))) {
            final OCFContainer container = this.container;
            EPUBPublication publication = null;
            if (name != null) {
                publication = container.openPublication(name);
            }
            if (publication == null) {
                publication = container.getPublication();
            }
            if (publication != null) {
                renderingController.setHighlightSet(new HighlightSet(loadChapters(publication)));
            }
            updateMediaPlayerFlag();
        }
    }
    @Override
    protected final List<Chapter> loadChapters(final EPUBPublication publication) {
        // Walks the spine in order and makes at most one chapter per reference. It takes the first
        // manifest item of a handled type, counting PDFs only when includePdf is set, and drops
        // non-linear references in HIDDEN mode. The returned list is unmodifiable.
        if (publication == null) {
            return null;
        }
        EPUBPublication.SpineItemRef[] spines = publication.getSpineItemRefs();
        final List<Chapter> chapters = new ArrayList<Chapter>(spines.length);
        final Set<String> urls = new HashSet<String>();
        for (EPUBPublication.SpineItemRef ref : spines) {
            final List<ManifestItem> items = Arrays.asList(ref.getManifestItems());
            // 扱える形式のうちリストの最初に存在するアイテムを選ぶ
            ManifestItem found = Iterables.find(items, new Predicate<ManifestItem>() {
                @Override
                public boolean apply(final ManifestItem item) {
                    final String contentMediaType = item.getMediaType();
                    if (contentMediaType.equals("application/pdf")) {
                        return includePdf;
                    }
                    if (contentMediaType.equals("application/comic")) {
                        return true;
                    }
                    if (contentMediaType.equals("application/advertisement")) {
                        return true;
                    }
                    return AbstractBookEPUB.isRenderableType(contentMediaType);
                }
            }, null);
            final Chapter chapter;
            if (found != null) {
                String contentPath = found.getPath();
                String id = found.getId();
                String type = found.getMediaType();
                SpreadLayoutSpec spreadLayout = ref.getSpreadLayout();
                int spreadPosition = ref.getPosition();
                boolean linear = ref.isLinear();
                if (nonLinearSpineMode == NonLinearSpineItemMode.HIDDEN && !linear) {
                    // linear=no指定のアイテムは非表示にする
                    "skip linear=\"no\" :".concat(String.valueOf(contentPath));
                    Log.error();
                    chapter = null;
                } else {
                    // レンダリングできない形式の場合は、レンダリングできる代替アイテムを探す
                    final boolean renderable = isRenderableType(type);
                    // A chosen item that is not directly renderable (PDF, comic or advertisement)
                    // gets the first renderable item of the same reference as its fallback. For
                    // example, items [application/comic, image/jpeg] give the comic path with the
                    // JPEG as fallback.
                    final ManifestItem fallback = renderable ? null : Iterables.find(items, new Predicate<ManifestItem>() {
                        @Override
                        public boolean apply(final ManifestItem item) {
                            return isRenderableType(item.getMediaType());
                        }
                    }, null);
                    chapter = new Chapter(contentPath, fallback != null ? fallback.getPath() : null, uriConverter, id, type, spreadLayout, spreadPosition);
                }
            } else {
                chapter = null;
            }
            if (chapter != null) {
                // add returns false for a URI already seen, so a resource that the spine
                // references twice appears once, at its first position.
                if (urls.add(chapter.resolvedUri.toString())) {
                    chapters.add(chapter);
                }
            }
        }
        return Collections.unmodifiableList(chapters);
    }
    /**
     * キャッシュの内容を文字列に書き出す
     */
    public final String exportCache() {
        // Encodes the shared cache with this container's converter; importCache reads the same
        // format back with a converter built the same way.
        final CacheEncoder encoder = new CacheEncoder(uriConverter);
        return encoder.encodeCache(cache);
    }

    /**
     * 文字列に書き出したキャッシュの内容を読み込む。不正なJSONは無視する
     */
    public final void importCache(final String cacheInfo) {
        final CacheEncoder encoder = new CacheEncoder(uriConverter);
        final Cache cache = this.cache;
        try {
            // A string that is not a JSON object is rejected by the JSONObject constructor before
            // restoreCache runs.
            encoder.restoreCache(new JSONObject(cacheInfo), cache);
        } catch (final JSONException e) {
            return;
        }
    }

    @Override
    public final void setLanguage(final String language) {
        final RenderingController controller = renderingController;
        if (language == null) {
            throw new NullPointerException();
        }
        // Null is rejected on the caller's thread, because the message itself is handled later on
        // the controller's handler.
        controller.handler.obtainMessage(6, language).sendToTarget();
    }
    @Override
    public final void setHighlightChangeListener(HighlightChangeListener listener) {
        final RenderingController controller = renderingController;
        // A non-null listener is wrapped together with the calling thread's LooperExecutor; null
        // is passed on as is.
        final RenderingController.HighlightListenerAdapter adapter = listener == null ? null
                : new RenderingController.HighlightListenerAdapter(listener, LooperExecutor.current());
        RenderingController.getExecutor().execute(new RenderingController$20(controller, adapter));
    }
    @Override
    public final void setVideoSettingCallback(VideoSettingCallback callback) {
        final RenderingController controller = renderingController;
        RenderingController.getExecutor().execute(new RenderingController$21(controller, callback));
    }
    @Override
    public final void setContentMessageListener(ContentMessage.ContentMessageListener listener) {
        final RenderingController controller = renderingController;
        RenderingController.getExecutor().execute(new RenderingController$22(controller, listener));
    }
    @Override
    public final void postContentMessage(ContentMessage message) {
        renderingController.handler.obtainMessage(9, message).sendToTarget();
    }
    public final OCFContainer getContainer() {
        return container;
    }
    @Override
    public final void addExtraHighlight(ExtraHighlight extraHighlight) {
        final RenderingController controller = renderingController;
        // Checked before posting, for the same reason as setLanguage.
        if (extraHighlight == null) {
            throw new NullPointerException();
        }
        controller.handler.obtainMessage(7, extraHighlight).sendToTarget();
    }
    @Override
    public final void clearExtraHighlights() {
        renderingController.handler.obtainMessage(8).sendToTarget();
    }
    @Override
    public final void setNightMode(boolean enable) {
        renderingController.handler.obtainMessage(10, Boolean.valueOf(enable)).sendToTarget();
    }
    @Override
    public final void setExternalMediaPlayerListener(final ExternalMediaPlayerListener listener) {
        final RenderingController controller = renderingController;
        RenderingController.getExecutor().execute(new RenderingController$23(controller, listener));
    }
    @Override
    public final void setBrightness(final int level) {
        renderingController.handler.obtainMessage(11, Integer.valueOf(level)).sendToTarget();
    }

    public final boolean isExternalMediaPlayer() {
        return externalMediaPlayer;
    }

    private void updateMediaPlayerFlag() {
        final EPUBPublication publication = publicationName == null ? container.getPublication() : container.openPublication(publicationName);
        if (publication == null) {
            externalMediaPlayer = false;
            return;
        }
        final List<String> mediaplayer = publication.getMetadata("mediaplayer");
        // Only the first value counts and the match is exact and case-sensitive, so "External" or
        // a later "external" leaves the flag false. The result is then copied into the builder
        // through setExternalMediaPlayer.
        externalMediaPlayer = mediaplayer != null && !mediaplayer.isEmpty() ? mediaplayer.get(0).contentEquals("external") : false;
        setExternalMediaPlayer(externalMediaPlayer);
    }

    /**
     * Copies the four edges one to one; null maps to null.
     */
    public static Rect toRect(final Rectangle rectangle) {
        if (rectangle == null) {
            return null;
        }
        return new Rect(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom);
    }

    /**
     * コンテンツファイルのパスの末尾に付加するサフィックスを定義する。
     */
    public enum ContentFilePathSuffix {
        /**
         * DEFAULT appends a fixed file name below the content path, while NONE leaves the path
         * unchanged.
         */
        DEFAULT("/0.jpeg"), NONE("");

        final String path;

        private ContentFilePathSuffix(String path) {
            this.path = path;
        }
    }

    /**
     * コミックビューワのレイアウトを列挙する。
     */
    public static enum ComicPageViewType {
        PORTRAIT_SINGLE(true, false),
        PORTRAIT_DOUBLE(true, true),
        LANDSCAPE_SINGLE(false, false),
        LANDSCAPE_DOUBLE(false, true);

        public final boolean portrait;
        public final boolean doublePage;

        ComicPageViewType(boolean portrait, boolean doublePage) {
            this.portrait = portrait;
            this.doublePage = doublePage;
        }
    }

    /**
     * OMFビューワのレイアウトを列挙する。
     */
    public static enum OMFPageViewType {
        PORTRAIT_SINGLE(true, false),
        PORTRAIT_DOUBLE(true, true),
        LANDSCAPE_SINGLE(false, false),
        LANDSCAPE_DOUBLE(false, true);

        public final boolean portrait;
        public final boolean doublePage;

        OMFPageViewType(boolean portrait, boolean doublePage) {
            this.portrait = portrait;
            this.doublePage = doublePage;
        }

        /**
         * 縦持ち/横持ち指定を変更した新しい OMFPageViewType を取得する。<br>
         * 縦持ち/横持ち指定が同じ場合は自分自身を返す。
         *
         * @param portrait 新しい縦持ち/横持ち指定。true = 縦持ち、false = 横持ち。
         * @return 新しい OMFPageViewType
         */
        public final OMFPageViewType withPortrait(boolean portrait) {
            // Changing the orientation also flips single and double:
            // PORTRAIT_SINGLE.withPortrait(false) returns LANDSCAPE_DOUBLE, and
            // LANDSCAPE_DOUBLE.withPortrait(true) returns PORTRAIT_SINGLE.
            if (portrait == this.portrait) {
                return this;
            } else {
                return fromOrientation(portrait, !doublePage);
            }
        }

        /**
         * 縦横の向き・１ページ／２ページの組み合わせから OMFPageViewType の値を生成する。
         *
         * @param portrait 縦持ち/横持ち指定。true = 縦持ち、false = 横持ち。
         * @param doublePage 1 ページ/2 ページ表示指定。true = 2 ページ、false = 1 ページ。
         */
        public static OMFPageViewType fromOrientation(boolean portrait, boolean doublePage) {
            return portrait ? (doublePage ? PORTRAIT_DOUBLE : PORTRAIT_SINGLE) : (doublePage ? LANDSCAPE_DOUBLE : LANDSCAPE_SINGLE);
        }
    }

    public enum LayoutMode {
        PREPAGINATED_ADJOINED,
        PREPAGINATED_SEPARATE,
        REFLOWABLE
    }

    public enum FontFace {
        AUTHOR,
        SERIF,
        SANS_SERIF
    }

}
