/*
 * Lays out one chapter as a fixed list of EPUBPage objects, one per page rectangle. Pages answer
 * queries by sending requests to the RenderingController, which replies through futures,
 * ResultCallbacks and TaskBrokers. The rectangles come first from the builder and are replaced
 * once, when isChapterReady receives the first rendering summary. Pages get a shared,
 * reference-counted ChapterState from PageCallback.getChapterState. That state fetches the
 * renderer state once, attaches the chapter's listeners and releases everything when the last
 * Share is released. requestPage and findMatchPages map document coordinates back to pages through
 * the same rectangles.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ResultCallback;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.concurrent.AbstractLockToken;
import com.talbeza.android.nfbookreader.concurrent.SuccessCallback;
import com.talbeza.android.nfbookreader.concurrent.ThreadUtils;
import com.talbeza.android.nfbookreader.rendering.ContentChangedListener;
import com.talbeza.android.nfbookreader.rendering.CustomViewListener;
import com.talbeza.android.nfbookreader.rendering.DrawResult;
import com.talbeza.android.nfbookreader.rendering.ImageQuality;
import com.talbeza.android.nfbookreader.rendering.PhysicalPageSide;
import com.talbeza.android.nfbookreader.rendering.RelocatedMotionEvent;
import com.talbeza.android.nfbookreader.rendering.SelectionListener;
import com.talbeza.android.nfbookreader.rendering.SelectionMotionEvent;
import com.talbeza.android.nfbookreader.rendering.UserEventListener;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 1つのChapterをページに割り付けた結果。各ページ({@link EPUBPage})の描画と問い合わせは
 * レンダリングスレッドのRendererに委ねる。
 */
final class PaginatedChapter implements RenderingController.HintedRenderingParameter {
    /**
     * matches() requires the whole fragment to fit, e.g. "-acs-position-12-3". The two digit
     * groups are passed on in the same order that findIndex writes nodeIndex and offset.
     */
    private static final Pattern ACS_POSITION = Pattern.compile("-acs-position-(\\d+)-(\\d+)");

    /** 最後に読み込まれたコンテンツの要素情報(全章共通) */
    static HTMLElementProperties contentProperties;

    /**
     * Set from builder.content, so the owning content receives every chapter notification and
     * setCurrentChapter call.
     */
    final Callback callback;
    final ChapterLayout layout;
    final String href;
    final List<EPUBPage> pages;
    /**
     * May already come from the builder; then isChapterReady never asks the renderer for one.
     * While it is null, getPaginationType reports NONE and every isChapterReady call sends a new
     * request.
     */
    Renderer.RenderingSummary renderingSummary;
    /**
     * Set by Share.highlightRange and passed to every draw call. Because it lives on the chapter,
     * one value serves all its pages. It is null until a highlight is requested.
     */
    Renderer.SearchState searchState;
    /** 描画中のページが共有している章の状態。破棄すると次の描画で作り直す */
    ChapterState pageSource;

    private final RenderingController renderingController;
    /**
     * A single PageCallback serves every page of the chapter, so the pages share its listener
     * objects and the ChapterState it creates.
     */
    private final PageCallback pageCallback = new PageCallback();
    /**
     * The chapter's own copy, indexed like pages. Null entries are skipped by the position
     * lookups. isChapterReady overwrites entries in place.
     */
    private final Rect[] pageRects;

    /** Rendererが描画し直したら章のシートを描き直させる */
    private final Renderer.RenderingListener renderingListener = new Renderer.RenderingListener() {
        @Override
        public void onRenderingFinished(Renderer renderer) {
            // A renderer whose shutDown flag is set no longer makes the chapter notify its owner.
            if (!renderer.shutDown) {
                callback.notifyChapterChanged(PaginatedChapter.this);
            }
        }
    };

    /** 章を所有するコンテンツへの通知 */
    interface Callback {
        int getStartOffset();

        void notifyChapterChanged(PaginatedChapter chapter);

        void notifyContentChanged();

        void notifyCustomView(CustomViewListener.CustomViewContainer container);

        void notifyMessage(String message);

        void setCurrentChapter(PaginatedChapter chapter);
    }

    /** Rendererが読み込んだコンテンツの要素情報を受け取る */
    interface ContentPropertiesListener {
        void onContentPropertiesLoaded(HTMLElementProperties properties);
    }

    /**
     * A mutable parameter holder. build hands it to the constructor, which reads it once.
     * pageSides must have at least as many entries as pageRects.
     */
    static final class Builder {
        public PaginatedEPUBContent content;
        public RenderingController renderingController;
        public ChapterLayout chapterLayout;
        public Renderer.RenderingSummary renderingSummary;
        public int startPageIndex;
        public Rect[] pageRects;
        public PhysicalPageSide[] pageSides;
        public PageProgressionDirection progressionDirection;
        public int windowSize;
        public LoadingImage.Builder loadingImageBuilder;
        public DropShadowSet dropShadowSet;
        public Object options;

        public PaginatedChapter build() {
            return new PaginatedChapter(this);
        }
    }

    /**
     * Builds one EPUBPage per rectangle. All pages share the same callback, drop shadows, loading
     * image builder, progression and chapter layout, and differ only in index, side and rectangle.
     */
    private PaginatedChapter(Builder builder) {
        callback = builder.content;
        renderingController = builder.renderingController;
        layout = builder.chapterLayout;
        // findIndex uses this string as the prefix of the bookmark references it builds.
        href = layout.chapter.uri.toString();
        renderingSummary = builder.renderingSummary;
        // Cloned, so later changes to the builder's array cannot alter the chapter's rectangles,
        // and the updates made by isChapterReady do not reach the builder.
        pageRects = builder.pageRects.clone();
        List<EPUBPage> list = new ArrayList<EPUBPage>(pageRects.length);
        for (int i = 0; i < pageRects.length; i++) {
            EPUBPage.Builder data = new EPUBPage.Builder();
            data.callback = pageCallback;
            // Indexes continue from startPageIndex. For example, a start of 10 with three
            // rectangles gives 10, 11 and 12.
            data.index = builder.startPageIndex + i;
            data.dropShadows = builder.dropShadowSet;
            data.loadingImageBuilder = builder.loadingImageBuilder;
            data.progression = builder.progressionDirection;
            data.chapterLayout = layout;
            // pageSides is read at the same position, so a shorter array throws
            // ArrayIndexOutOfBoundsException here.
            data.side = builder.pageSides[i];
            EPUBPage page = new EPUBPage(data);
            // Each page gets its first layout from the builder's rectangle. isChapterReady may
            // rebuild it later from computed rectangles.
            page.createLayout(pageRects[i]);
            list.add(page);
        }
        // Unmodifiable, so the page count is fixed for the chapter's life, and pages and pageRects
        // always have the same length.
        pages = Collections.unmodifiableList(list);
    }

    /**
     * Every request to the controller carries this parameter together with getPaginationType.
     */
    @Override
    public RenderingParameter getParameter() {
        return layout.renderingParameter;
    }

    @Override
    public PaginationType getPaginationType() {
        // Stays NONE until a summary is known, so requests made before then carry NONE.
        return renderingSummary != null ? renderingSummary.paginationType : PaginationType.NONE;
    }

    public URI getUri() {
        return layout.chapter.uri;
    }

    public Iterator<EPUBPage> pageIterator() {
        return pages.iterator();
    }

    public EPUBPage getFirstPage() {
        // An empty chapter has no first page, so defaultResult, and with it requestPage, can yield
        // null.
        return pages.isEmpty() ? null : pages.get(0);
    }

    public EPUBPage getLastPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    /** フラグメント(要素ID, -acs-position, CFI)を含むページを求める。不明ならば先頭ページ */
    public void requestPage(String fragment, String cfi, final ResultCallback<? super EPUBPage> resultCallback) {
        // With no fragment, the callback runs at once on the caller's thread and the renderer is
        // never asked.
        if (fragment == null || fragment.isEmpty()) {
            resultCallback.onResult(defaultResult());
            return;
        }
        // The broker is the single completion point. Each of the three branches below ends in a
        // setResult on it, and this callback then passes the page to the caller. Because of
        // directExecutor, the callback runs on whichever thread completes the broker.
        FragmentResolver resolver = new FragmentResolver();
        Futures.addCallback(resolver.broker, new SuccessCallback<EPUBPage>() {
            @Override
            public void onSuccess(EPUBPage page) {
                resultCallback.onResult(page);
            }
        }, MoreExecutors.directExecutor());
        Matcher position = ACS_POSITION.matcher(fragment);
        // A CFI takes priority: when cfi starts with "epubcfi", the fragment text is ignored, even
        // if it has the -acs-position form. A CFI sent with an empty fragment is never used,
        // because the early return above comes first.
        if (cfi != null && cfi.startsWith("epubcfi")) {
            SettableFuture<Rect> future = SettableFuture.create();
            // The task object receives the future and the CFI. The center of the Rect it sets is
            // then looked up among the page rectangles.
            renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$11(renderingController, future, cfi));
            Futures.addCallback(future, new FutureCallback<Rect>() {
                @Override
                public final void onSuccess(Rect result) {
                    Rect rect;
                    rect = (Rect) result;
                    if (rect == null) {
                        resolver.broker.setResult(defaultResult());
                        return;
                    }
                    // Example: a center uses integer halves, so left 10 and right 21 give 15.
                    resolver.resolvePosition(rect.centerX(), rect.centerY());
                }

                @Override
                public final void onFailure(Throwable t) {
                    resolver.broker.setResult(defaultResult());
                }
            }, MoreExecutors.directExecutor());
        } else if (position.matches()) {
            SettableFuture<Point> future = SettableFuture.create();
            // The digit groups are parsed before the request is made. A group too long for an int
            // makes parseInt throw NumberFormatException out of requestPage, and nothing is sent.
            renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$10(renderingController, future,
                    Integer.parseInt(position.group(1)), Integer.parseInt(position.group(2))));
            Futures.addCallback(future, new FutureCallback<Point>() {
                /**
                 * Every path completes the broker: with the resolved point, or with the default result on null
                 * or failure.
                 */
                @Override
                public final void onSuccess(Point result) {
                    Point point;
                    point = (Point) result;
                    if (point == null) {
                        resolver.broker.setResult(defaultResult());
                        return;
                    }
                    resolver.resolvePosition(point.x, point.y);
                }

                @Override
                public final void onFailure(Throwable t) {
                    resolver.broker.setResult(defaultResult());
                }
            }, MoreExecutors.directExecutor());
        } else {
            // Any other fragment is treated as an element id. The center of the element's
            // rectangle is located the same way as in the CFI case.
            renderingController.requestElementRect(getParameter(), getPaginationType(), fragment, new ResultCallback<Rect>() {
                @Override
                public void onResult(Rect rect) {
                    if (rect == null) {
                        resolver.broker.setResult(defaultResult());
                    } else {
                        resolver.resolvePosition(rect.centerX(), rect.centerY());
                    }
                }
            });
        }
    }

    /**
     * The fallback for every unresolved case. It is null when the chapter has no pages.
     */
    EPUBPage defaultResult() {
        return getFirstPage();
    }

    /** 文書座標の点を含むページを求めてbrokerを完了する */
    final class FragmentResolver {
        /**
         * Created with a null input, because the lookup carries no argument of its own.
         */
        final TaskBroker<Void, EPUBPage> broker = new TaskBroker<Void, EPUBPage>(null);

        void resolvePosition(int x, int y) {
            // Pages are scanned in order, and the first rectangle containing the point wins, so if
            // rectangles overlap the earlier page is chosen. Rect.contains includes the left and
            // top edges but excludes the right and bottom ones: for 0,0–100,200 the point (100,
            // 50) is outside.
            for (int i = 0; i < pageRects.length; i++) {
                if (pageRects[i] != null && pageRects[i].contains(x, y)) {
                    broker.setResult(pages.get(i));
                    return;
                }
            }
            // A point outside every rectangle falls back to the first page.
            broker.setResult(defaultResult());
        }
    }

    /** 検索語に一致する位置を含むページ番号を昇順で返す */
    public void findMatchPages(String query, String normalizedQuery, final ResultCallback<int[]> resultCallback) {
        // Both forms of the query are sent, and each returned rectangle is then matched against
        // the page rectangles.
        renderingController.requestElementRects(getParameter(), getPaginationType(), query, normalizedQuery, new ResultCallback<Rect[]>() {
            @Override
            public void onResult(Rect[] rects) {
                TreeSet<Integer> pageNos = new TreeSet<Integer>();
                // A null array yields an empty result, not null.
                for (int r = 0; rects != null && r < rects.length; r++) {
                    for (int i = 0; i < pageRects.length; i++) {
                        // Rect.intersects is strict, so a match that only touches a page edge does
                        // not count. The break assigns each match to the first page it overlaps,
                        // so a match spanning two pages reports only the earlier one.
                        if (pageRects[i] != null && Rect.intersects(pageRects[i], rects[r])) {
                            // The TreeSet drops duplicates and keeps the numbers ascending. For
                            // example, matches on pages 7, 5 and 7 give [5, 7].
                            pageNos.add(pages.get(i).pageIndex);
                            break;
                        }
                    }
                }
                int[] result = new int[pageNos.size()];
                int n = 0;
                for (int pageNo : pageNos) {
                    result[n++] = pageNo;
                }
                resultCallback.onResult(result);
            }
        });
    }

    /** リンク先URLを、書籍外ならURL、書籍内ならこの章からの位置のLinkTargetにする */
    LinkTarget resultFor(String url) {
        if (url == null) {
            return null;
        }
        // A malformed url makes URI.create throw IllegalArgumentException.
        URI uri = URI.create(url);
        return uri.isAbsolute() ? new LinkTarget(url) : new LinkTarget(getUri().resolve(uri));
    }

    /** レンダリングスレッドで要求を出し、結果を待つ */
    private <R> R await(final TaskBroker<?, R> broker, Runnable request) {
        // The request is queued before the broker is read. Only an ExecutionException is turned
        // into null, so callers cannot tell a failed request from a null result.
        RenderingController.execute(request);
        try {
            return broker.getUninterruptibly();
        } catch (ExecutionException e) {
            return null;
        }
    }

    /**
     * The future is created here, handed to the task object, and returned at once. It completes
     * when the task object sets it.
     */
    private ListenableFuture<Path[]> requestHighlightPaths() {
        SettableFuture<Path[]> future = SettableFuture.create();
        renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$16(renderingController, future));
        return future;
    }

    /** 章の全ページに共通のコールバック */
    final class PageCallback implements EPUBPage.Callback {
        /**
         * Forwards content changes to the chapter callback, passing the chapter rather than the page.
         */
        final ContentChangedListener contentChangedListener = new ContentChangedListener() {
            @Override
            public final void onContentChanged() {
                callback.notifyChapterChanged(PaginatedChapter.this);
            }
        };

        /**
         * Both events are forwarded unchanged to the chapter callback.
         */
        final CustomViewListener customViewListener = new CustomViewListener() {
            @Override
            public final void onCustomViewHidden() {
                callback.notifyContentChanged();
            }

            @Override
            public final void onCustomViewShown(CustomViewListener.CustomViewContainer container) {
                callback.notifyCustomView(container);
            }
        };

        /** ページ矩形が分かっていれば true。未取得ならレンダリングの要約を要求して false を返す */
        @Override
        public boolean isChapterReady() {
            // A summary from the builder or from an earlier request means the page rectangles are
            // final.
            if (renderingSummary != null) {
                return true;
            }
            final TaskBroker<Void, Boolean> broker = new TaskBroker<Void, Boolean>(null);
            // The request is queued and the method returns false immediately. The caller learns
            // the outcome only through notifyChapterChanged, once the rectangles are installed.
            RenderingController.execute(new Runnable() {
                @Override
                public void run() {
                    renderingController.requestRenderingSummary(getParameter(), getPaginationType(), new ResultCallback<Renderer.RenderingSummary>() {
                        @Override
                        public final void onResult(Renderer.RenderingSummary result) {
                            Renderer.RenderingSummary renderingSummary;
                            renderingSummary = (Renderer.RenderingSummary) result;
                            // A null summary completes with FALSE and leaves the page rects untouched.
                            if (renderingSummary == null) {
                                broker.setResult(Boolean.FALSE);
                                return;
                            }
                            PaginatedChapter chapter = PaginatedChapter.this;
                            // Only the first summary sets the page rects. Later summaries report TRUE but change
                            // nothing. There must be one rect per page.
                            if (chapter.renderingSummary == null) {
                                chapter.renderingSummary = renderingSummary;
                                // The rectangles come from the layout's computation on the summary
                                // and replace the constructor's rectangles one by one.
                                Rect[] pageRects = chapter.layout.computePageRects(renderingSummary);
                                // The assert runs only when assertions are enabled. The loop also
                                // stops at the shorter length, so a count mismatch leaves the
                                // extra pages with their old rectangles instead of throwing.
                                assert pageRects.length == chapter.pages.size();
                                for (int i = 0; i < pageRects.length && i < chapter.pages.size(); i++) {
                                    chapter.pageRects[i] = pageRects[i];
                                    // Each page's layout is rebuilt from its new rectangle before
                                    // the chapter announces the change.
                                    chapter.pages.get(i).createLayout(pageRects[i]);
                                }
                                // Sent only when the rectangles were replaced, so the owner
                                // redraws once per chapter, not once per request.
                                callback.notifyChapterChanged(chapter);
                            }
                            broker.setResult(Boolean.TRUE);
                        }
                    }, new ContentPropertiesListener() {
                        @Override
                        public final void onContentPropertiesLoaded(HTMLElementProperties properties) {
                            // This stores into a static field, so all chapters share the latest properties.
                            PaginatedChapter.contentProperties = properties;
                        }
                    });
                }
            });
            // A call made before the summary arrives finds renderingSummary still null and sends
            // another request.
            return false;
        }

        @Override
        public EPUBPage.ChapterState getChapterState() {
            // Every call marks this chapter as current in the owner before handing out a share.
            callback.setCurrentChapter(PaginatedChapter.this);
            // At most one ChapterState is referenced at a time. A new one is created after the
            // last share is released or after release() clears the field.
            if (pageSource == null) {
                pageSource = new ChapterState(this);
            }
            // Each call adds one share, and each share must be released for unshare to reach zero
            // and free the renderer state.
            return pageSource.share();
        }

        /** The content's background colour (the summary's spineIndex), 0 until it is known. */
        @Override
        public int getBackgroundColor() {
            return renderingSummary != null ? renderingSummary.spineIndex : 0;
        }

        @Override
        public void drawPageFrame(Canvas canvas, int pageIndex, PhysicalPageSide pageSide) {
        }

        @Override
        public String getTextAt(final PointF localPoint) {
            // The future carries the renderer's answer, and its callback copies the answer, or
            // null on failure, into the broker that await reads.
            final SettableFuture<String> future = SettableFuture.create();
            final TaskBroker<PointF, String> broker = new TaskBroker<PointF, String>(localPoint);
            Futures.addCallback(future, new FutureCallback<String>() {
                @Override
                public final void onSuccess(String result) {
                    broker.setResult((String) result);
                }

                /**
                 * A failure completes with null, just as a null string result does, so the two cannot be told
                 * apart.
                 */
                @Override
                public final void onFailure(Throwable t) {
                    broker.setResult(null);
                }
            }, MoreExecutors.directExecutor());
            // Queues the request and returns the text at localPoint as the broker delivers it.
            return await(broker, new Runnable() {
                @Override
                public void run() {
                    renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$12(renderingController, future, localPoint));
                }
            });
        }

        @Override
        public Index findIndex(final Rect displayRect) {
            // displayRect is both the broker's input and the rectangle used in the request.
            final TaskBroker<Rect, Index> broker = new TaskBroker<Rect, Index>(displayRect);
            return await(broker, new Runnable() {
                @Override
                public void run() {
                    // A null rectangle asks for the chapter's plain text instead of bookmark data,
                    // and that text becomes the entry's caption.
                    if (displayRect == null) {
                        renderingController.requestPlainText(getParameter(), getPaginationType(), new ResultCallback<String>() {
                            @Override
                            public final void onResult(String result) {
                                String s = (String) result;
                                // The index always uses 0 and the href given to this callback. A null string is kept as it
                                // is.
                                broker.setResult(new Index(0, href, s));
                            }
                        });
                        return;
                    }
                    SettableFuture<WebView.BookmarkData> future = SettableFuture.create();
                    // The task object receives the future and the rectangle, and its result is
                    // turned into an entry below.
                    renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$9(renderingController, future, displayRect));
                    Futures.addCallback(future, new FutureCallback<WebView.BookmarkData>() {
                        @Override
                        public final void onSuccess(WebView.BookmarkData result) {
                            WebView.BookmarkData bookmarkData;
                            bookmarkData = (WebView.BookmarkData) result;
                            // Builds an href such as a.xhtml#-acs-position-12-3 for node 12 at offset 3. Null data
                            // gives an index with a null href and a null caption.
                            broker.setResult((bookmarkData != null) ? new Index(0, (new StringBuilder()).append(href).append("#").append("-acs-position-").append(bookmarkData.nodeIndex).append("-").append(bookmarkData.offset).toString(),
                                    bookmarkData.caption) : new Index(0, null, null));
                        }

                        @Override
                        public final void onFailure(Throwable t) {
                            // A failure gives the same empty entry as null data.
                            broker.setResult(new Index(0, null, null));
                        }
                    }, MoreExecutors.directExecutor());
                }
            });
        }

        @Override
        public String getPageText(final Rect bounds) {
            final TaskBroker<Rect, String> broker = new TaskBroker<Rect, String>(bounds);
            return await(broker, new Runnable() {
                @Override
                public void run() {
                    // This task object reports through a ResultCallback rather than a future.
                    // bounds selects the region whose text is returned.
                    renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$17(renderingController, new ResultCallback<String>() {
                        /**
                         * Passes the string on unchanged, so a null result reaches the broker as null.
                         */
                        @Override
                        public final void onResult(String result) {
                            broker.setResult((String) result);
                        }
                    }, bounds));
                }
            });
        }

        @Override
        public void release() {
            // Only clears the reference. Shares already handed out stay valid, and unshare still
            // releases the old state when its count reaches zero. The next getChapterState creates
            // a new state.
            pageSource = null;
        }

        @Override
        public Path getHighlightPath(final PointF localPoint) {
            // Same pattern as getTextAt: both success and failure complete the broker, and failure
            // completes it with null.
            final SettableFuture<Path> future = SettableFuture.create();
            final TaskBroker<PointF, Path> broker = new TaskBroker<PointF, Path>(localPoint);
            Futures.addCallback(future, new FutureCallback<Path>() {
                @Override
                public void onSuccess(Path result) {
                    broker.setResult(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    broker.setResult(null);
                }
            }, MoreExecutors.directExecutor());
            return await(broker, new Runnable() {
                @Override
                public void run() {
                    renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$15(renderingController, future, localPoint));
                }
            });
        }

        @Override
        public Path[] getHighlightPaths() {
            // The future-producing call is wrapped in a task, which gives a nested future. The
            // outer future completes once requestHighlightPaths has created and returned the inner
            // one.
            ListenableFutureTask<ListenableFuture<Path[]>> task = ListenableFutureTask.create(new Callable<ListenableFuture<Path[]>>() {
                /**
                 * Runs on the rendering thread and returns the chapter's highlight paths as the result.
                 */
                @Override
                public ListenableFuture<Path[]> call() throws Exception {
                    return requestHighlightPaths();
                }
            });
            RenderingController.execute(task);
            // The outer getUnchecked waits for the inner future, and the inner one waits for the
            // paths. A failure at either level surfaces as an unchecked exception, whereas the
            // other queries return null.
            return Futures.getUnchecked(Futures.getUnchecked(task));
        }

        @Override
        public LinkTarget getInternalLink(final PointF localPoint) {
            final SettableFuture<String> future = SettableFuture.create();
            final TaskBroker<PointF, LinkTarget> broker = new TaskBroker<PointF, LinkTarget>(localPoint);
            Futures.addCallback(future, new FutureCallback<String>() {
                @Override
                public final void onSuccess(String result) {
                    // resultFor turns the link string into a LinkTarget, and a null string gives
                    // null.
                    broker.setResult(resultFor(((String) result)));
                }

                /**
                 * Success goes through resultFor, while failure completes with null instead.
                 */
                @Override
                public final void onFailure(Throwable t) {
                    broker.setResult(null);
                }
            }, MoreExecutors.directExecutor());
            return await(broker, new Runnable() {
                @Override
                public void run() {
                    renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$13(renderingController, future, localPoint));
                }
            });
        }

        @Override
        public LinkTarget getExternalLink(final PointF localPoint) {
            final SettableFuture<String> future = SettableFuture.create();
            final TaskBroker<PointF, LinkTarget> broker = new TaskBroker<PointF, LinkTarget>(localPoint);
            Futures.addCallback(future, new FutureCallback<String>() {
                /**
                 * Only a successful result goes through resultFor, and its value completes the broker.
                 */
                @Override
                public final void onSuccess(String result) {
                    broker.setResult(resultFor(((String) result)));
                }

                @Override
                public final void onFailure(Throwable t) {
                    broker.setResult(null);
                }
            }, MoreExecutors.directExecutor());
            return await(broker, new Runnable() {
                @Override
                public void run() {
                    renderingController.renderWith(getParameter(), getPaginationType(), new RenderingController$14(renderingController, future, localPoint));
                }
            });
        }
    }

    /**
     * 章を描画するRendererの状態。ページごとに共有され、最後の共有者が解放すると
     * Rendererの状態も解放する。
     */
    final class ChapterState {
        /**
         * The PageCallback whose listener objects are attached to the renderer and later detached
         * from it.
         */
        private final PageCallback owner;
        /**
         * Completed once with the renderer state. While it is pending, draw returns this future so
         * the caller can wait for it.
         */
        private final SettableFuture<RenderingController.RendererState> rendererState = SettableFuture.create();
        /**
         * The number of Share objects handed out and not yet released.
         */
        private int shares;
        /**
         * Kept here so that hitTest can reapply it, because the renderer state may not exist yet
         * when setSelectionListener is called.
         */
        private SelectionListener selectionListener;

        ChapterState(PageCallback owner) {
            this.owner = owner;
            RenderingController.execute(new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.chain(renderingController.requestRendererState(getParameter(), getPaginationType()), rendererState);
                }
            });
            /**
             * Attaches the chapter callback to the renderer once the state arrives. A null state adds
             * nothing.
             */
            Futures.addCallback(rendererState, new SuccessCallback<RenderingController.RendererState>() {
                @Override
                public final void onSuccess(RenderingController.RendererState result) {
                    RenderingController.RendererState rendererState = (RenderingController.RendererState) result;
                    if (rendererState != null) {
                        // The chapter-wide renderingListener is added directly on the completing
                        // thread, while the per-page listeners are added through execute.
                        rendererState.renderer.addRenderingListener(renderingListener);
                        // Adds the state's listeners on whichever thread runs this task.
                        RenderingController.execute(new Runnable() {
                            @Override
                            public void run() {
                                addListeners();
                            }
                        });
                    }
                }
            }, MoreExecutors.directExecutor());
        }

        void addListeners() {
            RenderingController.RendererState state = current();
            if (state != null) {
                Renderer renderer = state.renderer;
                // The renderer's list is created on first use. It is a plain list, so attaching
                // the same listener twice registers it twice.
                if (renderer.contentChangedListeners == null) {
                    renderer.contentChangedListeners = new ArrayList<ContentChangedListener>();
                }
                renderer.contentChangedListeners.add(owner.contentChangedListener);
                // The renderer keeps only one custom view listener, so the last chapter to attach
                // one replaces any earlier one.
                renderer.customViewListener = owner.customViewListener;
            }
        }

        void removeListeners() {
            RenderingController.RendererState state = current();
            if (state != null) {
                Renderer renderer = state.renderer;
                if (renderer.contentChangedListeners != null) {
                    renderer.contentChangedListeners.remove(owner.contentChangedListener);
                }
                // The listener is cleared only if it is still this chapter's, so one set by
                // another chapter in the meantime is kept.
                if (renderer.customViewListener == owner.customViewListener) {
                    renderer.customViewListener = null;
                }
            }
        }

        /** 取得済みのRendererの状態。未取得ならnull */
        private RenderingController.RendererState current() {
            // Never waits: a pending future gives null. Once done, a failed request makes
            // getUnchecked throw UncheckedExecutionException.
            return rendererState.isDone() ? Futures.getUnchecked(rendererState) : null;
        }

        EPUBPage.ChapterState share() {
            // For example, two pages drawing this chapter take shares 1 and 2, and the state is
            // torn down only after both have released.
            shares++;
            return new Share();
        }

        private void unshare() {
            // Because of the pre-decrement, releasing the last share brings the count to 0 and
            // continues into the teardown.
            if (--shares > 0) {
                return;
            }
            // If release() has already replaced this state, the newer state is left in pageSource.
            if (pageSource == this) {
                pageSource = null;
            }
            // Removes the state's listeners on whichever thread runs this task.
            RenderingController.execute(new Runnable() {
                @Override
                public void run() {
                    removeListeners();
                }
            });
            /**
             * Releases the renderer state once it arrives. A null result is ignored.
             */
            Futures.addCallback(rendererState, new SuccessCallback<RenderingController.RendererState>() {
                @Override
                public final void onSuccess(RenderingController.RendererState result) {
                    final RenderingController.RendererState rendererState = (RenderingController.RendererState) result;
                    if (rendererState != null) {
                        // The release is queued through execute instead of running on the thread
                        // that completed the future.
                        RenderingController.execute(new Runnable() {
                            @Override
                            public void run() {
                                rendererState.release();
                            }
                        });
                    }
                }
            }, MoreExecutors.directExecutor());
        }

        /** 1ページ分の共有 */
        final class Share extends AbstractLockToken implements EPUBPage.ChapterState {
            @Override
            public void release() {
                // The token's own release runs first, and then this share is removed from the
                // chapter state's count.
                super.release();
                unshare();
            }

            @Override
            public void setSelectionListener(SelectionListener listener) {
                // Stored first, so the listener survives until the renderer state arrives. If the
                // state already exists, the listener is applied to it at once.
                selectionListener = listener;
                RenderingController.RendererState state = current();
                if (state != null) {
                    state.selectionListener = listener;
                }
            }

            @Override
            public boolean hitTest(Rect bounds, PointF localPoint) {
                RenderingController.RendererState state = current();
                // Without a renderer state there is nothing to hit, so no selection starts.
                if (state == null) {
                    return false;
                }
                // Reapplies the stored listener before the selection starts, which covers a
                // listener set before the renderer state arrived.
                state.selectionListener = selectionListener;
                return state.startSelection(bounds, localPoint);
            }

            @Override
            public void handleSelection(SelectionMotionEvent event) {
                RenderingController.RendererState state = current();
                if (state != null) {
                    state.handleSelectionMotion(event);
                }
            }

            @Override
            public void finishInteraction() {
                RenderingController.RendererState state = current();
                if (state != null) {
                    // finishInteraction pauses the renderer state and resetInteraction resumes it.
                    // Both do nothing while the state is still pending.
                    state.pause();
                }
            }

            @Override
            public void handleTouch(RelocatedMotionEvent event) {
                RenderingController.RendererState state = current();
                if (state != null) {
                    state.handleRelocatedMotion(event);
                }
            }

            @Override
            public void setUserEventListener(UserEventListener listener) {
                RenderingController.RendererState state = current();
                if (state != null) {
                    state.renderer.setUserEventListener(listener);
                }
            }

            @Override
            public void setScrollState(PageView.ScrollState scrollState) {
                RenderingController.RendererState state = current();
                if (state != null) {
                    state.renderer.restoreScrollState(scrollState);
                }
            }

            @Override
            public void resetInteraction() {
                RenderingController.RendererState state = current();
                if (state != null) {
                    state.resume();
                }
            }

            /**
             * Rendererの状態が届いていれば描画する。届いていなければ粗い画質として、
             * 届いた時に完了するFutureを返す。
             */
            @Override
            public DrawResult draw(Canvas canvas, boolean cancelable, ImageQuality quality) {
                // ensureNotReleased is called before the state is read, so a released share is
                // checked before any renderer access.
                ensureNotReleased();
                RenderingController.RendererState state = current();
                if (state == null) {
                    // The pending future, POOR quality and PLAIN scaling together form the
                    // placeholder result returned until the renderer state arrives.
                    return new DrawResult(rendererState, ImageQuality.POOR, com.talbeza.android.nfbookreader.rendering.ScalingMethod.PLAIN);
                }
                // The orientation is read on every draw, so a rotation is taken into account on
                // the next draw without rebuilding the chapter.
                boolean landscape = renderingController.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                // searchState belongs to the chapter, so a highlight set through one page's share
                // affects the drawing of every page.
                return state.drawPage(searchState, canvas, layout.spreadLayout.pageSide, layout.spreadLayout.renditionLayout, landscape, quality);
            }

            @Override
            public void highlightRange(String query, int matchIndex) {
                // The query string is used as both the query and its normalized form. Each call
                // replaces the previous highlight.
                searchState = new Renderer.SearchState(query, query, matchIndex);
            }
        }
    }
}
