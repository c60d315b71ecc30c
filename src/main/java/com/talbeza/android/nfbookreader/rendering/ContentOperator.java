/*
 * Runs the reader's content operations in response to numbered Handler messages and sends results
 * and events back as messages through the handler given to the constructor. handleMessage stores
 * options, swaps the Book, and loads and paginates its content. It also tracks which Sheet holds
 * the current page and keeps that sheet's State, renders sheets and thumbnails to bitmaps, and
 * answers point queries by completing a TaskBroker or future. paginatedContent, currentIndex,
 * sheetState, selecting and the search objects are shared by every command and are cleared
 * together by resetContent. loadContent reads the book, view size and stored options, so those
 * messages must come before pagination. Callbacks from Book, PaginatedContent and SearchManager
 * are turned into outgoing messages rather than handled directly.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.BookContentMotionEvent;
import com.talbeza.android.nfbookreader.CancellableThread;
import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.ExternalMediaPlayerListener;
import com.talbeza.android.nfbookreader.ExtraHighlight;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.LinkTarget;
import com.talbeza.android.nfbookreader.LinkHighlightArea;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageBitmap;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.SearchManager;
import com.talbeza.android.nfbookreader.SearchParameter;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Coordinates operations on the Book / Content classes, including the
 * pageIndex <-> SheetImage cache (=BitmapCache).  Commands are dispatched to
 * this class via the Handler.  An AnalysisListener can also be set here.
 */
class ContentOperator implements SearchManager.ResultReceiver, HighlightChangeListener,
        PaginatedContent.ContentListener, VideoSettingCallback,
        Handler.Callback,
        ExternalMediaPlayerListener, ContentMessage.ContentMessageListener {
    /**
     * Default selection highlight colour: alpha 0x80 is 128 of 255, so the highlight is roughly
     * half transparent. Command 35 replaces it, and loadContent passes the current value to the
     * book.
     */
    public static final int defaultHighlightColor = Color.argb(0x80, 0x07, 0x81, 0xaa);
    /**
     * Every outgoing message is obtained from this handler: rendered sheets, out-of-memory errors,
     * search results, selection changes and relayed listener events. Whoever owns it reads the
     * what codes and argument slots used below.
     */
    protected final Handler handler;

    protected PaginatedContent paginatedContent;
    /**
     * A mirror copy of the content's page-number manager. It is refreshed by copyFrom in
     * loadContent and updateMirroring, and cleared by resetContent. Its completeness decides when
     * onAnalysisEnd fires.
     */
    protected PageNoManager.MirroringPageNoManager pageNoManager;
    /**
     * Page index last reported by command 1. It starts at 0, and resetContent sets it to
     * Integer.MIN_VALUE. Rendering, thumbnails and every current-sheet query look it up.
     */
    protected int currentIndex;
    /**
     * Starts as 0x0 and is replaced only by command 5, which first resets the content when the
     * size differs. loadContent checks page visibility against it, and DummySheet and link
     * highlights use it.
     */
    protected Size2D viewSize;

    /**
     * A separate background thread that command 12 flags as cancelled and joins before paginating,
     * so the two never run together.
     */
    private CancellableThread anotherBgThread;
    /**
     * True only between a command 32 that found text and either endSelection or
     * notifySelectionFailed. While it is true, selection touches go to sheetState and relocated
     * touches are dropped.
     */
    private boolean selecting;
    private int selectionHighlightColor;
    private SearchParameter searchParameter;
    private SearchManager searchManager;
    /**
     * State of the sheet that contains currentIndex. This object owns it: it is released when a
     * page change replaces it and in resetContent. Renderers borrow it without releasing it.
     */
    protected Sheet.State sheetState;
    /**
     * Shared by every SheetImageBuilder that renderSheet3 creates.
     */
    protected final BitmapCache bitmapCache;
    protected Book book;
    /**
     * previewId, loadingImage and loadingBgColor are only stored by their commands. loadContent
     * pushes them into the book, so a change takes effect at the next pagination.
     */
    private String previewId;
    private Drawable loadingImage;
    private int loadingBgColor;
    private VideoSettingCallback videoSettingCallback;
    private PageView.AnalysisListener analysisListener;
    /**
     * Set by command 49 and forwarded to book.setNightMode at the same time.
     */
    private boolean userEventEnabled;
    /**
     * Scroll direction and animation type are passed to the book in loadContent before the content
     * is created.
     */
    protected PageView.ScrollDirection scrollDirection;
    protected PageView.AnimationType animationType;
    /**
     * Handed to the book and the page-number manager in loadContent. Command 19 also uses it to
     * turn "advertisement-" references into page indexes.
     */
    protected AdvertisementManager advertisementManager;
    /**
     * Passed to state.draw as builder.fromCache for every rendered sheet. It defaults to true.
     */
    protected boolean drawGutter;
    /**
     * With PAUSE_ON_PAGE_CHANGE, a page change onto another sheet resumes the old state through
     * clearSheetSelection before it is released.
     */
    private PageView.AudioPlayingType audioPlayingType;

    /**
     * Starts with no book or content and an empty view size. currentIndex keeps its default 0
     * until a reset sets it to Integer.MIN_VALUE.
     */
    public ContentOperator(Handler handler) {
        this.book = null;
        this.viewSize = new Size2D(0, 0);
        this.drawGutter = true;
        this.previewId = null;
        this.loadingImage = null;
        this.loadingBgColor = 0;
        this.selectionHighlightColor = defaultHighlightColor;
        this.analysisListener = null;
        this.anotherBgThread = null;
        this.searchParameter = null;
        this.paginatedContent = null;
        this.sheetState = null;
        this.selecting = false;
        this.searchManager = null;
        this.bitmapCache = new BitmapCache();
        this.videoSettingCallback = null;
        this.userEventEnabled = false;
        this.scrollDirection = null;
        this.animationType = null;
        this.advertisementManager = null;
        this.audioPlayingType = PageView.AudioPlayingType.PAUSE_ON_PAGE_CHANGE;

        this.handler = handler;
        pageNoManager = new PageNoManager.MirroringPageNoManager();
    }

    public PageNoManager getPageNoManager() {
        return pageNoManager;
    }

    /**
     * Runs one command per message and returns false for every message. Per the Handler.Callback
     * contract, the Handler then also runs its own handleMessage.
     */
    @Override // Handler.Callback
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: { // MSG_CURRENT_PAGE_CHANGED
                Log.error();
                int pageIndex = msg.arg1;
                // With no content loaded, the new index is not recorded either, so currentIndex
                // keeps its old value.
                if (paginatedContent == null) {
                    break;
                }
                // The previous index is kept so the code can tell whether the new page lies on a
                // different sheet.
                int prevPageIndex = currentIndex;
                currentIndex = pageIndex;

                Sheet sheet = paginatedContent.getSheet(pageIndex);
                // State is swapped only when the new page's sheet does not contain the previous
                // page. For example, if one sheet holds pages 4 and 5, moving from 4 to 5 keeps
                // the same state, while moving from 5 to a sheet holding 6 and 7 swaps it. A null
                // sheet leaves the state as it is.
                if (sheet != null && !sheet.containsPage(prevPageIndex)) {
                    // Selection is ended while the old state is still current, because
                    // endSelection pauses sheetState.
                    endSelection();
                    // 音声をキャンセルする
                    if (audioPlayingType == PageView.AudioPlayingType.PAUSE_ON_PAGE_CHANGE) {
                        clearSheetSelection();
                    }

                    sheet.recycle();
                    // The new state is acquired before the old one is released, so the old state
                    // stays valid until the swap is done. The new state may be null.
                    Sheet.State oldSheetState = sheetState;
                    sheetState = sheet.acquireState();
                    if (sheetState != null) {
                        // User events from the new state are forwarded as what 22 with the event
                        // as obj.
                        sheetState.setUserEventListener(new UserEventListener() {
                            @Override
                            public void onUserEvent(BookContentMotionEvent event) {
                                handler.obtainMessage(22, event).sendToTarget();
                            }
                        });
                    }
                    if (oldSheetState != null) {
                        oldSheetState.release();
                    }
                }
                break;
            }
            case 2: // MSG_RENDER_MAIN_SHEET
                Log.error();
                {
                    int pageIndex = msg.arg1;
                    int replyWhat = msg.arg2;
                    // A full render at scale 1 with no clip. arg2 is passed through as the reply
                    // code; if it is 3 or 4, the null clip makes renderSheet3 return without
                    // rendering.
                    renderSheet3(pageIndex, replyWhat, 1.0f, null);
                    break;
                }
            case 3: // MSG_RENDER_SCALED_SHEET
                Log.error();
                {
                    // Renders the current page rather than an arg1 page, reading the zoom from the
                    // "scale" bundle key and the clip from obj. Reply code 3 requires a non-null
                    // clip.
                    float scale = msg.getData().getFloat("scale");
                    RectF clipRect = (RectF) msg.obj;
                    renderSheet3(currentIndex, 3,
                                 scale, clipRect);
                    break;
                }
            case 4: // MSG_SET_BOOK
                Log.error();
                {
                    Book newBook = (Book)msg.obj;
                    // Content from the previous book is disposed before the book is replaced. The
                    // old book's listeners are then detached so its callbacks no longer reach this
                    // operator.
                    resetContent();

                    if (book != null) {
                        book.setHighlightChangeListener(null);
                        book.setVideoSettingCallback(null);
                        book.setContentMessageListener(null);
                        book.setExternalMediaPlayerListener(null);
                    }
                    book = newBook;
                    if (book != null) {
                        book.setHighlightChangeListener((HighlightChangeListener) this);
                        book.setVideoSettingCallback(this);
                        book.setContentMessageListener(this);
                        book.setExternalMediaPlayerListener(this);
                    }
                    break;
                }
            case 5: // MSG_SET_VIEW_SIZE
                Log.error();
                {
                    Size2D newSize = (Size2D)msg.obj;
                    // A new Size2D with the same width and height is ignored, and loaded content
                    // stays. Otherwise the content is reset, and viewSize is updated only after
                    // that. obj must not be null.
                    if (!newSize.sameSizeAs(viewSize)) {
                        // view size has changed: reset the content
                        resetContent();
                        viewSize = newSize;
                    }
                    break;
                }
            case 6: // MSG_SET_DRAW_GUTTER
                Log.error();
                // obj is unboxed from Boolean, so a null obj throws NullPointerException.
                drawGutter = (Boolean) msg.obj;
                break;
            case 7: // MSG_SET_PREVIEW_ID
                Log.error();
                previewId = (String) msg.obj;
                break;
            case 8: // MSG_SET_LOADING_IMAGE
                Log.error();
                loadingImage = (Drawable) msg.obj;
                break;
            case 9: // MSG_SET_LOADING_BG_COLOR
                Log.error();
                loadingBgColor = msg.arg1;
                break;
            case 10: // MSG_SET_ANALYSIS_LISTENER
                Log.error();
                analysisListener = (PageView.AnalysisListener) msg.obj;
                break;
            case 11: // MSG_SET_ANOTHER_BG_THREAD
                Log.error();
                anotherBgThread = (CancellableThread) msg.obj;
                break;
            case 12: { // MSG_PAGINATE
                Log.error();
                TaskBroker<Serializable, PageProgressionDirection> val =
                        (TaskBroker<Serializable, PageProgressionDirection>) msg.obj;

                // The flag asks the other thread to stop, and join waits until it has. An
                // interrupt during the wait is rethrown as AssertionError.
                if (anotherBgThread != null) {
                    // 別用途のbgThreadを終了させる
                    anotherBgThread.cancelled = true;
                    try {
                        anotherBgThread.join();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    anotherBgThread = null;
                }

                // A null broker only unloads the content, and no analysis callbacks are made.
                if (val == null) {
                    resetContent();
                } else {
                    if (analysisListener != null) analysisListener.onAnalysisStart();
                    loadContent(val);
                    // The broker gets the content's page progression direction, or null when
                    // loadContent produced no content. onAnalysisEnd is sent only if the broker
                    // was not cancelled and pagination is already complete.
                    PageProgressionDirection result = null;
                    if (paginatedContent != null) {
                        result = paginatedContent.getPageProgressionDirection();
                    }
                    val.setResult(result);
                    if (!val.isCancelled()) notifyAnalysisListener();
                }
                break;
            }
            case 13: // MSG_ON_START
                Log.error();
                break;
            case 14: // MSG_ON_STOP
                Log.error();
                break;
            case 15: // MSG_ON_PAUSE
                Log.error();
                break;
            case 16: // MSG_ON_RESUME
                Log.error();
                break;
            case 17: // MSG_ON_DESTROY
                Log.error();
                break;
            case 18: // MSG_REQUEST_REFERENCE
                Log.error();
                {
                    TaskBroker<PointF, Index> val = (TaskBroker<PointF, Index>) msg.obj;
                    PointF point = val.value;
                    Sheet sheet = getCurrentSheet();
                    Index reference;
                    // Without a current sheet, the reply still carries the current page index,
                    // with both other Index fields null.
                    if (sheet == null) {
                        reference = new Index(currentIndex, null, null);
                    } else {
                        reference = sheet.getIndexAt(point);
                    }
                    val.setResult(reference);
                    break;
                }
            case 19: // MSG_RESOLVE_REFERENCE
                Log.error();
                {
                    TaskBroker<Serializable, Integer> val =
                        (TaskBroker<Serializable, Integer>) msg.obj;
                    Serializable reference = val.value;
                    // Integer.MIN_VALUE is the reply when no content is loaded, or when an
                    // advertisement reference arrives with no advertisement manager set.
                    int pageIndex = Integer.MIN_VALUE;
                    if (paginatedContent != null) {
                        // "advertisement-" is 14 characters long, so substring(14) keeps only the
                        // id; for example "advertisement-abc" gives "abc". An id the manager does
                        // not know falls back to findIndex on the full reference.
                        if (reference.toString().startsWith("advertisement-")) {
                            if (advertisementManager != null) {
                                String adId = reference.toString().substring(14);
                                AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(adId);
                                if (advertisement != null) {
                                    pageIndex = advertisement.index;
                                } else {
                                    pageIndex = paginatedContent.findIndex(reference);
                                }
                            }
                        } else {
                            pageIndex = paginatedContent.findIndex(reference);
                        }
                    }
                    // The mirror is refreshed before replying, so a caller that just resolved a
                    // page sees the latest page numbering. The refresh does nothing without
                    // content.
                    updateMirroring();
                    val.setResult(pageIndex);
                    break;
                }
            case 20: { // MSG_REQUEST_LINK_PATH
                Log.error();
                TaskBroker<PointF, String> val = (TaskBroker<PointF, String>) msg.obj;
                PointF point = val.value;
                Sheet sheet = getCurrentSheet();
                // Replies null when there is no current sheet.
                String href = null;
                if (sheet != null) {
                    href = sheet.getStringAt(point);
                }
                val.setResult(href);
                break;
            }
            case 21: // MSG_REQUEST_LINK_TARGET
                Log.error();
                {
                    TaskBroker<PointF, LinkTarget> val = (TaskBroker<PointF, LinkTarget>) msg.obj;
                    PointF point = val.value;
                    Sheet sheet = getCurrentSheet();
                    LinkTarget linkTarget = null;
                    if (sheet != null) {
                        linkTarget = sheet.getLinkAt(point);
                    }
                    val.setResult(linkTarget);
                    break;
                }
            case 22: { // MSG_REQUEST_TEXT_AROUND_POINT
                Log.error();
                TaskBroker<PointF, Object> val = (TaskBroker<PointF, Object>) msg.obj;
                PointF point = val.value;
                Sheet sheet = getCurrentSheet();
                Object text = null;
                if (sheet != null) {
                    text = sheet.getTextAt(point);
                }
                val.setResult(text);
                break;
            }
            case 23: // MSG_REQUEST_AOZORA_POSITION
                Log.error();
                {
                    TaskBroker<PointF, Serializable> val = (TaskBroker<PointF, Serializable>) msg.obj;
                    PointF point = val.value;
                    Sheet sheet = getCurrentSheet();
                    Serializable result = null;
                    if (sheet != null) {
                        result = sheet.getOffsetAt(point);
                    }
                    val.setResult(result);
                    break;
                }
            case 24: // MSG_REQUEST_INDEX_LIST
                Log.error();
                {
                    TaskBroker<Serializable, List<Index>> val =
                            (TaskBroker<Serializable, List<Index>>) msg.obj;
                    // Replies null, not an empty list, when no content is loaded. Command 42
                    // replies with an empty list instead.
                    List<Index> indexes = null;
                    if (paginatedContent != null) {
                        indexes = paginatedContent.getIndices();
                    }
                    val.setResult(indexes);
                    break;
                }
            case 25: // MSG_REQUEST_TEXT
                Log.error();
                {
                    TaskBroker<Integer, String> val = (TaskBroker<Integer, String>) msg.obj;
                    int pageIndex = val.value;
                    Sheet sheet = getSheet(pageIndex);
                    String text;
                    // A page with no loaded sheet gets the empty string; otherwise the reply is
                    // the sheet's page label for that index.
                    if (sheet == null) {
                        text = "";
                    } else {
                        text = sheet.getPageLabel(pageIndex);
                    }
                    val.setResult(text);
                    break;
                }
            case 26: // MSG_SEARCH_START
                Log.error();
                // The parameter is stored even when no search manager exists. In that case the
                // caller receives Result.ERROR with progress Integer.MIN_VALUE as what 12.
                searchParameter = (SearchParameter) msg.obj;
                if (searchManager == null) {
                    sendSearchError();
                    break;
                }
                searchManager.search(
                    searchParameter.query,
                    searchParameter.startPosition,
                    searchParameter.options);
                break;
            case 27: // MSG_SEARCH_CANCEL
                Log.error();
                // Cancel and next need both a search manager and a previously started search, and
                // report an error otherwise. Previous (29) silently does nothing without a
                // manager.
                if (searchManager == null || searchParameter == null) {
                    sendSearchError();
                    break;
                }
                searchManager.cancel();
                break;
            case 28: // MSG_SEARCH_NEXT
                Log.error();
                if (searchManager == null || searchParameter == null) {
                    sendSearchError();
                    break;
                }
                searchManager.findNext();
                break;
            case 29: // MSG_SEARCH_PREVIOUS
                Log.error();
                if (searchManager != null) searchManager.findPrevious();
                break;
            case 30: // MSG_RECLAIM_BITMAP
                Log.error();
                {
                    Bitmap bitmap = (Bitmap)msg.obj;
                    // The bitmap is handed back to the static BitmapCache.recycle.
                    BitmapCache.recycle(bitmap);
                    break;
                }
            case 31: // MSG_CLEAR_BITMAP_CACHE
                Log.error();
                break;
            case 32: // MSG_START_SELECTION
                Log.error();
                {
                    PointF point = (PointF)msg.obj;
                    // A start request while a selection is already running is ignored.
                    if (selecting) {
                        // already selecting.
                    } else {
                        // The page is captured so later listener callbacks report the page where
                        // the selection began, even after currentIndex moves.
                        final int curPageIndex = currentIndex;
                        if (sheetState == null) {
                            notifySelectionFailed(curPageIndex, null);
                            break;
                        }
                        // The listener is installed before the hasTextAt check; if there is no
                        // text, notifySelectionFailed removes it again. Selection changes go out
                        // as what 14 with the page in arg1 and the state in obj. A selected link
                        // ends the attempt and reports its href.
                        sheetState.setSelectionListener(new SelectionListener() {
                            @Override
                            public void onSelectionChanged(SelectionState state) {
                                handler.obtainMessage(
                                        14, curPageIndex, 0, state).sendToTarget();
                            }

                            @Override
                            public void onLinkSelected(String href) {
                                notifySelectionFailed(curPageIndex, href);
                            }
                        });

                        if (!sheetState.hasTextAt(point)) {
                            // 選択可能な文字が近くにない場合は選択をキャンセル
                            notifySelectionFailed(curPageIndex, null);
                            break;
                        }
                        selecting = true;
                    }
                    break;
                }
            case 33: // MSG_END_SELECTION
                Log.error();
                endSelection();
                break;
            case 34: // MSG_SELECTION_TOUCH
                Log.error();
                {
                    SelectionMotionEvent touch = (SelectionMotionEvent)msg.obj;
                    // Touches are ignored unless a selection is active. selecting is set only
                    // after sheetState was seen non-null, and both resetContent and page changes
                    // end the selection before replacing the state.
                    if (!selecting) {
                        break;
                    }
                    sheetState.onSelectionMotionEvent(touch);
                    break;
                }
            case 35: // MSG_SET_SELECTION_HIGHLIGHT_COLOR
                Log.error();
                selectionHighlightColor = msg.arg1;
                break;
            case 36: // MSG_RELOCATED_TOUCH
                Log.error();
                {
                    RelocatedMotionEvent touch = (RelocatedMotionEvent)msg.obj;
                    // Plain touches reach the state only when no selection is running, so
                    // selection gestures are not interpreted twice.
                    if (selecting || sheetState == null) {
                        break;
                    }
                    sheetState.onMotionEvent(touch);
                    break;
                }
            case 37: // MSG_ADD_HIGHLIGHT
                Log.error();
                {
                    String text = (String)msg.obj;
                    // arg1 is passed to sheetState.setText together with the obj string. Without a
                    // state the message is dropped.
                    int cfi = msg.arg1;
                    if (sheetState != null) {
                        sheetState.setText(text, cfi);
                    }
                    break;
                }
            case 38: // MSG_REMOVE_HIGHLIGHT
                Log.error();
                {
                    String text = (String)msg.obj;
                    if (book != null) {
                        book.setLanguage(text);
                    }
                    break;
                }
            case 39: // MSG_SET_VIDEO_SETTING_LISTENER
                Log.error();
                videoSettingCallback = (VideoSettingCallback) msg.obj;
                break;
            case 40: // MSG_RENDER_SCALED_TILE
                Log.error();
                {
                    // The task renders on this operator and leaves itself unset if it was
                    // cancelled first.
                    ScaledSheetRenderingTask task = (ScaledSheetRenderingTask) msg.obj;
                    task.render(this);
                    break;
                }
            case 41: { // MSG_REQUEST_IMAGE_URI
                Log.error();
                TaskBroker<PointF, String> val = (TaskBroker<PointF, String>) msg.obj;
                PointF point = val.value;
                Sheet sheet = getCurrentSheet();
                String href = null;
                if (sheet != null) {
                    LinkTarget imageLink = sheet.getImageLinkAt(point);
                    // Only the url of the image link is returned, or null when there is no link at
                    // the point.
                    href = imageLink != null ? imageLink.url : null;
                }
                val.setResult(href);
                break;
            }
            case 42: { // MSG_REQUEST_REFERENCE_LIST
                Log.error();
                SettableFuture<List<Index>> future
                        = (SettableFuture<List<Index>>) msg.obj;

                Sheet sheet = getCurrentSheet();
                List<Index> result;
                if (sheet == null) {
                    // An empty list rather than null when there is no current sheet.
                    result = Collections.emptyList();
                } else {
                    result = sheet.getIndexes();
                }
                future.set(result);
                break;
            }
            case 43: { // MSG_REQUEST_PAGE_THUMBNAIL
                Log.error();
                int width = msg.arg1;
                int height = msg.arg2;

                TaskBroker<Integer, Bitmap> broker = (TaskBroker<Integer, Bitmap>) msg.obj;

                // The page comes from the broker value and the size from arg1 by arg2. The result
                // is null when the content or sheet is missing.
                Bitmap bitmap = renderThumbnail(broker.value, new Size2D(width, height));
                broker.setResult(bitmap);
                break;
            }
            case 44: { // MSG_REQUEST_CLASS_ATTR_OF_SPAN
                Log.error();
                TaskBroker<PointF, String> val = (TaskBroker<PointF, String>) msg.obj;
                PointF point = val.value;
                Sheet sheet = getCurrentSheet();
                String clazz = null;
                if (sheet != null) {
                    clazz = sheet.getStringAt(point);
                }
                val.setResult(clazz);
                break;
            }
            case 45: { // MSG_ADD_EXTRAHIGHLIGHT
                Log.error();
                ExtraHighlight extraHighlight = (ExtraHighlight) msg.obj;
                if (book != null) {
                    book.addExtraHighlight(extraHighlight);
                }
                break;
            }
            case 46: { // MSG_CLEAR_EXTRAHIGHLIGHTS
                Log.error();
                if (book != null) {
                    book.onResume();
                }
                break;
            }
            case 47: { // MSG_POST_CONTENTMESSAGE
                Log.error();
                ContentMessage contentMessage = (ContentMessage) msg.obj;
                if (book != null) {
                    book.postContentMessage(contentMessage);
                }
                break;
            }
            case 48: { // MSG_NOTIFY_ONPAGESCROLL
                Log.error();
                PageView.ScrollState scrollState = (PageView.ScrollState) msg.obj;
                if (sheetState != null) {
                    sheetState.setScrollState(scrollState);
                }
                break;
            }
            case 49: { // MSG_USER_EVENT_ENABLED
                Log.error();
                // obj is unboxed, so it must be a non-null Boolean. The same flag is forwarded to
                // book.setNightMode.
                userEventEnabled = (boolean) msg.obj;
                if (book != null) {
                    book.setNightMode(userEventEnabled);
                }
                break;
            }
            case 50: {
                audioPlayingType = (PageView.AudioPlayingType) msg.obj;
                break;
            }
            case 51: {
                // obj is unboxed to int and handed to book.setBrightness when a book is set.
                int value = (int) msg.obj;
                if (book != null) {
                    book.setBrightness(value);
                }
                break;
            }
            case 52: { // MSG_SET_ADVERTISEMENT_MANAGER
                Log.error();
                advertisementManager = (AdvertisementManager) msg.obj;
                break;
            }
            case 53: { // MSG_REQUEST_ALL_LINK_PATH
                Log.error();
                TaskBroker<Serializable, LinkHighlightArea[]> val = (TaskBroker<Serializable, LinkHighlightArea[]>) msg.obj;
                // The reply is null when there is no current sheet or it has no paths.
                val.setResult(buildLinkHighlights());
                break;
            }
            default:
                break;
        }
        return false;
    }

    // msg is sent back as arg1 of the rendered sheet message;
    // msg 3 or 4 renders only the content within clipRect
    private RenderedSheet renderSheet3(int pageIndex, int msg, float scale, RectF clipRect) {
        // Codes 3 and 4 need a clip rectangle. Without one, or without content, nothing is
        // rendered or sent.
        boolean clip = (msg == 3 || msg == 4);
        if (paginatedContent == null) {
            return null;
        }
        if (clip && clipRect == null) {
            return null;
        }
        // A missing sheet is replaced by a DummySheet of the view size, so the caller still gets
        // an image for the page.
        Sheet sheet = paginatedContent.getSheet(pageIndex);
        // render an empty image if the sheet is not available
        if (sheet == null) sheet = new DummySheet(pageIndex, viewSize);
        Sheet.State state;
        // The sheet that holds the current page reuses the owned sheetState. Any other sheet gets
        // a temporary state, which is released right after drawing.
        if (sheet.containsPage(currentIndex)) {
            state = sheetState;
        } else {
            state = sheet.acquireState();
        }
        if (state == null) return null;
        SheetImageBuilder builder = new SheetImageBuilder(sheet, state);
        builder.zoom = scale;
        builder.clipRect = clipRect;
        builder.cache = bitmapCache;
        builder.fromCache = drawGutter;
        RenderedSheet sheetResult = renderSheetFromBuilder(builder);
        if (state != sheetState) state.release();
        if (sheetResult == null) {
            return null;
        }

        // The result is posted as what 3 with the requesting code in arg1, and it is also
        // returned, because ScaledSheetRenderingTask completes its future with the return value.
        Message newMsg = handler.obtainMessage(3, msg, 0, sheetResult);
        newMsg.sendToTarget();
        return sheetResult;
    }

    // creates the entire image if clipRect is null; otherwise creates only the
    // content within the rect
    protected final RenderedSheet renderSheetFromBuilder(SheetImageBuilder builder) {
        // A full-sheet render is forced to zoom 1; only clipped renders are zoomed.
        SheetImage image;
        try {
            if (builder.clipRect == null) {
                builder.zoom = 1.0f;
            }

            RectF clipBounds;
            if (builder.clipRect != null) {
                clipBounds = builder.clipRect;
            } else {
                clipBounds = builder.sheet.getBounds();
            }
            // The float bounds are truncated to whole pixels; for example, a clip width of 300.7
            // gives 300.
            builder.size = new Size2D((int)clipBounds.width(), (int)clipBounds.height());

            // The bitmap that is returned may be smaller than requested, and the offset computed
            // next shrinks the drawing to fit it.
            builder.bitmap = BitmapCache.allocate(builder.size);

            int sheetWidthInPixel = builder.size.width;
            int sheetHeightInPixel = builder.size.height;

            // 出力画像に収まるように、矩形とbitmap自身のサイズ比較用
            builder.offset = Math.min(1.0f, Math.min(
                (float)builder.bitmap.getWidth() / sheetWidthInPixel,
                (float)builder.bitmap.getHeight() / sheetHeightInPixel));
            assert 0.0f < builder.offset && builder.offset <= 1.0f;
            // srcRect is the part of the bitmap actually drawn: the requested size scaled by
            // offset, so 1024x1024 at 0.5 becomes 512x512.
            builder.srcRect = builder.size.toRect();
            GraphicsUtils.scaleRect(builder.srcRect, builder.offset);

            // 出力画像座標のうち出力に使う矩形を計算
            if (builder.clipRect == null) {
                builder.dstRect = builder.sheet.getBounds();
            } else {
                // clipped and zoomed: convert the clip rect back to sheet coordinates
                builder.dstRect = new RectF(builder.clipRect);
                // clipRect is in zoomed coordinates, so dividing by zoom gives sheet coordinates.
                // For example, clip (200,100,600,400) at zoom 2 gives (100,50,300,200).
                builder.dstRect.left /= builder.zoom;
                builder.dstRect.right /= builder.zoom;
                builder.dstRect.top /= builder.zoom;
                builder.dstRect.bottom /= builder.zoom;
            }

            PageBitmap pageBitmap = new PageBitmap(builder.bitmap,
                    builder.size.width, builder.size.height, builder.offset);
            builder.renderingParameter =
                    new RenderingParameter(pageBitmap, builder.zoom, builder.clipRect, builder.quality);

            // White is painted first so areas the state does not draw are not left with old bitmap
            // contents.
            Canvas canvas = new Canvas(builder.bitmap);
            canvas.drawColor(Color.WHITE);

            // scale
            canvas.clipRect(builder.srcRect);
            canvas.scale(builder.offset, builder.offset);
            if (builder.clipRect == null) {
                canvas.translate(-builder.dstRect.left, -builder.dstRect.top);
            } else {
                canvas.translate(-builder.clipRect.left, -builder.clipRect.top);
                canvas.scale(builder.zoom, builder.zoom);
            }
            DrawResult drawResult = builder.state.draw(canvas, builder.fromCache, builder.renderingParameter);

            int marginL = builder.sheet.getMargin(true), marginR = builder.sheet.getMargin(false);
            image = new SheetImage(
                    builder.bitmap,
                    builder.srcRect,
                    builder.dstRect,
                    builder.sheet.getSize(),
                    builder.sheet.getPageRects(),
                    builder.sheet.positionX,
                    builder.sheet.positionY,
                    marginL, marginR,
                    drawResult);
            // The bitmap now belongs to the SheetImage, and clearing the builder's field keeps it
            // from being reused there.
            builder.bitmap = null;
        } catch (OutOfMemoryError e) {
            handler.obtainMessage(
                2, e).sendToTarget();
            return null;
        }
        // A reduced-size render is reported as what 1 with the offset in obj.
        if (builder.offset < 1.0f) {
            Message mes_debug = handler.obtainMessage(1, builder.offset);
            mes_debug.sendToTarget();
        }

        // The page range, flags, tag and scale setting are copied from the sheet so the receiver
        // can match the image to its pages.
        RenderedSheet.Builder sheetBuilder = new RenderedSheet.Builder();
        Sheet sheet = builder.sheet;
        sheetBuilder.image = image;
        sheetBuilder.minIndex = sheet.getFirstPage();
        sheetBuilder.maxIndex = sheet.getLastPage();
        sheetBuilder.revision = sheet.getFlags();
        sheetBuilder.userData = sheet.getTag();
        sheetBuilder.scaleSetting = sheet.getScaleSetting();
        return new RenderedSheet(sheetBuilder, (byte) 0);
    }

    private void resetContent() {
        if (paginatedContent != null) {
            // The listener is cleared before disposal, so the disposed content cannot call back
            // into this operator.
            paginatedContent.listener = null;
            paginatedContent.onDispose();
            paginatedContent = null;
        }
        // Integer.MIN_VALUE marks "no current page" until the next command 1.
        currentIndex = Integer.MIN_VALUE;

        // 選択中ならば選択を解除する
        endSelection();
        clearSheetSelection();

        if (sheetState != null) {
            sheetState.release();
            sheetState = null;
        }
        if (searchManager != null) {
            searchManager.setResultReceiver(null);
            searchManager = null;
        }
        searchParameter = null;
        pageNoManager.reset();
    }

    protected void loadContent(TaskBroker<Serializable, PageProgressionDirection> task) {
        // Pagination always starts from a cleared state. With no book, it returns quietly and
        // leaves no content.
        resetContent();
        if (book == null) {
            // no content
            return;
        }
        // The stored options are pushed into the book before content is created, so changes made
        // since the last load take effect here.
        book.setSearchText(previewId);
        book.setCoverImage(loadingImage);
        book.setFontSize(loadingBgColor);
        book.setLineSpacing(selectionHighlightColor);

        // open content
        if (!book.isReflowable()) {
            handler.sendEmptyMessage(4);
            return;
        }
        if (!book.isPageVisible(viewSize.width, viewSize.height)) {
            handler.sendEmptyMessage(5);
            return;
        }
        book.setScrollDirection(this.scrollDirection);
        book.setAnimationType(this.animationType);
        book.setAdvertisementManager(this.advertisementManager);
        pageNoManager.advertisementManager = advertisementManager;

        // task is passed to createContent; command 12 completes it afterwards.
        paginatedContent = book.createContent(task);

        if (paginatedContent == null) {
            handler.sendEmptyMessage(6);
            return;
        }
        // The listener is set only once the content exists. The callbacks compare their content
        // argument with this field, which drops events from older content.
        paginatedContent.listener = this;

        searchManager = paginatedContent.getSearchManager();
        if (searchManager != null) {
            searchManager.setResultReceiver(this);
        }
        // The mirror starts as a copy of the new content's numbering, which may still be
        // incomplete.
        pageNoManager.copyFrom(paginatedContent.getPageNoManager());
    }

    /**
     * Both video methods delegate to the callback set by command 39; until one is set, calls throw
     * NullPointerException.
     */
    @Override // VideoSettingCallback
    public Bitmap getVideoBitmap() {
        return videoSettingCallback.getVideoBitmap();
    }

    @Override // VideoSettingCallback
    public View getVideoView() {
        return videoSettingCallback.getVideoView();
    }

    /**
     * onAnalysisEnd is sent only once pagination is complete and a listener is set.
     */
    private void notifyAnalysisListener() {
        if (!pageNoManager.isComplete()) return;
        if (analysisListener == null) return;

        analysisListener.onAnalysisEnd();
    }

    /**
     * Completeness is read before the copy, so the listener is only tried while numbering was
     * incomplete. Once a copy makes it complete, later updates do not notify again until
     * resetContent clears the manager.
     */
    private void updateMirroring() {
        boolean updated;
        updated = pageNoManager.isComplete();
        if (paginatedContent == null) return;
        pageNoManager.copyFrom(paginatedContent.getPageNoManager());
        if (!updated) notifyAnalysisListener();
    }

    /**
     * Callbacks from content that is no longer current are ignored. A loaded sheet refreshes the
     * mirror and posts what 8 with its first and last page in arg1 and arg2.
     */
    @Override // ContentListener
    public final void onSheetLoaded(PaginatedContent content, Sheet sheet) {
        if (content != paginatedContent) return;
        updateMirroring();

        int firstPage = sheet.getFirstPage();
        int lastPage = sheet.getLastPage();

        handler.obtainMessage(8, firstPage, lastPage)
            .sendToTarget();
    }

    /**
     * Signals completion by refreshing the mirror, which may fire onAnalysisEnd.
     */
    @Override // ContentListener
    public final void onContentLoaded(PaginatedContent content) {
        if (content != paginatedContent) return;
        updateMirroring();
    }

    /**
     * An unloaded sheet posts what 9 with its page range and does not touch the mirror.
     */
    @Override // ContentListener
    public final void onSheetUnloaded(PaginatedContent content, Sheet sheet) {
        if (content != paginatedContent) return;

        int firstPage = sheet.getFirstPage();
        int lastPage = sheet.getLastPage();

        handler.obtainMessage(9, firstPage, lastPage)
            .sendToTarget();
    }

    /**
     * Custom views and update signals are forwarded as what 18 and what 19.
     */
    @Override
    public final void onCustomViewAdded(CustomViewListener.CustomViewContainer customView) {
        handler.obtainMessage(18, customView).sendToTarget();
    }

    @Override
    public final void onUpdate() {
        handler.obtainMessage(19).sendToTarget();
    }

    /**
     * A future for a zoomed tile of the current page. It is completed on the operator's thread
     * with renderSheet3's result, or with null when nothing could be rendered.
     */
    public static final class ScaledSheetRenderingTask extends AbstractFuture<RenderedSheet> {
        private final float scale;
        private final RectF area;
        public ScaledSheetRenderingTask(float scale, RectF area) {
            this.scale = scale;
            this.area = area;
        }

        /**
         * Code 4 also posts the rendered sheet as what 3. A task cancelled before this point is
         * never set.
         */
        private void render(ContentOperator operator) {
            if (!isCancelled()) {
                set(operator.renderSheet3(operator.currentIndex, 4, scale, area));
            }
        }
    }

    // return the Sheet for pageIndex
    private Sheet getSheet(int pageIndex) {
        // disposed ?
        if (paginatedContent == null) {
            return null;
        }
        // Returns null when no content is loaded or no sheet covers pageIndex.
        Sheet sheet = paginatedContent.getSheet(pageIndex);
        // no such Sheet ?
        if (sheet == null) {
            return null;
        }
        return sheet;
    }

    // return current Sheet
    private Sheet getCurrentSheet() {
        return getSheet(currentIndex);
    }

    /**
     * Search progress and results are posted as what 12, with the result in obj and the progress
     * in arg1.
     */
    @Override // SearchManager.ResultReceiver
    public final void onResult(SearchManager.Result result, int progress) {
        postSearchResult(result, progress);
    }

    /**
     * Errors use Integer.MIN_VALUE as progress, which can be told apart from real progress values.
     */
    private void sendSearchError() {
        postSearchResult(SearchManager.Result.ERROR, Integer.MIN_VALUE);
    }

    private void postSearchResult(SearchManager.Result result, int progress) {
        Message msg = handler.obtainMessage();
        msg.what = 12;
        msg.obj = result;
        msg.arg1 = progress;
        msg.sendToTarget();
    }

    /**
     * Clears the selection flag and listener, then posts what 13 with the page in arg1 and the
     * link href, or null when there was no text, in obj.
     */
    private void notifySelectionFailed(int pageIndex, String href) {
        selecting = false;
        if (sheetState != null) {
            sheetState.setSelectionListener(null);
        }
        handler.obtainMessage(
                13, pageIndex, 0, href).sendToTarget();
    }

    /**
     * Does nothing without an active selection; otherwise it pauses the current state.
     */
    private void endSelection() {
        if (!selecting) return;
        selecting = false;
        sheetState.pause();
    }

    /**
     * Resumes the current state if one exists.
     */
    private void clearSheetSelection() {
        if (sheetState == null) return;
        sheetState.resume();
    }

    /**
     * Uses the same borrow-or-acquire rule as renderSheet3, but a missing sheet gives null instead
     * of a DummySheet.
     */
    private Bitmap renderThumbnail(int pageIndex, Size2D size) {
        if (paginatedContent == null) {
            return null;
        }
        Sheet sheet = paginatedContent.getSheet(pageIndex);
        if (sheet == null) {
            return null;
        }
        Sheet.State state;
        if (sheet.containsPage(currentIndex)) {
            state = sheetState;
        } else {
            state = sheet.acquireState();
        }
        if (state == null) return null;

        try {
            return state.createPageBitmap(pageIndex, size);
        } finally {
            // A temporary state is released even if createPageBitmap throws; the owned sheetState
            // is left alone.
            if (state != sheetState) state.release();
        }
    }

    /**
     * Book events are relayed unchanged: added and removed highlights as what 16 and 17, and
     * string and ContentMessage messages as what 15 and 23.
     */
    @Override // HighlightChangeListener
    public final void onHighlightAdded(String text) {
        handler.obtainMessage(16, text).sendToTarget();
    }

    @Override // HighlightChangeListener
    public final void onHighlightRemoved(String text) {
        handler.obtainMessage(17, text).sendToTarget();
    }

    @Override // ContentMessage.ContentMessageListener
    public final void onMessage(String message) {
        handler.obtainMessage(15, message).sendToTarget();
    }

    @Override // ContentMessage.ContentMessageListener
    public final void onMessage(ContentMessage message) {
        handler.obtainMessage(23, message).sendToTarget();
    }

    /**
     * Player events pass the player's hashCode in arg1. Ready and error carry the Uri in obj, and
     * a position change carries the offset in arg2.
     */
    @Override // ExternalMediaPlayerListener
    public final void onPlayerReady(final int hashCode, Uri uri) {
        handler.obtainMessage(24, hashCode, 0, uri).sendToTarget();
    }

    @Override // ExternalMediaPlayerListener
    public final void onPlayerError(final int hashCode, Uri uri) {
        handler.obtainMessage(25, hashCode, 0, uri).sendToTarget();
    }

    @Override // ExternalMediaPlayerListener
    public final void onPositionChanged(int hashCode, int offset) {
        handler.obtainMessage(26, hashCode, offset).sendToTarget();
    }

    /**
     * Builds one LinkHighlightArea per path of the current sheet, numbered from 0 in path order
     * and sized to the view. It returns null rather than an empty array when there is nothing to
     * highlight.
     */
    private LinkHighlightArea[] buildLinkHighlights() {
        Sheet sheet = getCurrentSheet();
        if (sheet == null) {
            return null;
        }
        List<LinkHighlightArea> linkHighlights = new ArrayList<>();
        Path[] paths = sheet.getPaths();
        if (paths == null || paths.length == 0) {
            return null;
        }
        int i = 0;
        for (Path path : paths) {
            linkHighlights.add(new LinkHighlightArea(sheet, i, path, viewSize.width, viewSize.height));
            i++;
        }
        if (linkHighlights.isEmpty()) {
            return null;
        }
        return linkHighlights.toArray(new LinkHighlightArea[0]);
    }
}
