/*
 * Bridges the reader UI and a background comic operator. Calls from the UI become numbered
 * messages posted through a SuspendableHandler that wraps a ComicContentOperator, and the
 * operator's replies come back as messages to an Android Handler that turns them into Callback
 * calls. A seek runs as a chain of request reference, then paginate, then resolve reference;
 * seekState, seekReference and pendingBroker record which step is in flight. Each step cancels the
 * previous TaskBroker and creates a new one, and a reply is acted on only if its broker is still
 * the pending one. Page navigation fetches Sheets by blocking on a TaskBroker and then asks the
 * callback to scroll; settings fields must be assigned before paginate, which forwards them to the
 * operator.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.Book;
import com.talbeza.android.nfbookreader.BookContentMotionEvent;
import com.talbeza.android.nfbookreader.CancellableThread;
import com.talbeza.android.nfbookreader.ContentMessage;
import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.LogicalDirection;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.SearchManager;
import com.talbeza.android.nfbookreader.SearchParameter;
import com.talbeza.android.nfbookreader.Size2D;
import com.talbeza.android.nfbookreader.SuspendableHandler;
import com.talbeza.android.nfbookreader.TaskBroker;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Must be built with a non-null Context and Callback; the constructor starts the operator's
 * handler at once, so messages can be posted as soon as it returns.
 */
public final class ComicContentOperatorProxy {
    // operator から handler に届くメッセージ
    private static final int LOW_RESOLUTION_MODE = 1;
    /**
     * Reply codes handled in the handler's switch; they overlap numerically with the
     * operator-bound codes below (4 is both BOOK_LOAD_ERROR and MSG_LOAD_BOOK), which is harmless
     * because each set goes to a different handler.
     */
    private static final int OUT_OF_MEMORY_ERROR = 2;
    private static final int BOOK_LOAD_ERROR = 4;
    private static final int BOOK_SIZE_ERROR = 5;
    private static final int BOOK_PAGINATION_ERROR = 6;
    private static final int BOOK_PAGINATED = 7;
    private static final int CONTENT_ADDED = 8;
    private static final int CONTENT_CHANGED = 9;
    private static final int REFERENCE_OBTAINED = 10;
    private static final int REFERENCE_RESOLVED = 11;
    private static final int SEARCH_FINISHED = 12;
    private static final int END_SELECTION = 13;
    private static final int SELECTION_CHANGED = 14;
    private static final int SHOW_CUSTOM_VIEW = 18;
    private static final int HIDE_CUSTOM_VIEW = 19;
    private static final int MSG_SINGLE_TAP = 22;
    private static final int MSG_CONTENTMESSAGE = 23;
    private static final int MSG_NOTIFY_CURRENT_SHEETS = 24;
    private static final int MSG_NOTIFY_SHEET = 25;

    // suspendableHandler 経由で operator に送るメッセージ
    private static final int MSG_PRELOAD_SHEET = 1;
    /**
     * Operator-bound codes go through suspendableHandler; calling removeMessages with a code
     * before posting drops a still-queued request of the same kind, so only the newest settings or
     * load are processed.
     */
    private static final int MSG_LOAD_BOOK = 4;
    private static final int MSG_SET_SIZE = 5;
    private static final int MSG_PAGINATE = 12;
    private static final int MSG_RENDER = 17;
    private static final int MSG_GET_REFERENCE = 18;
    private static final int MSG_RESOLVE_REFERENCE = 19;
    private static final int MSG_SEARCH = 26;
    private static final int MSG_SEARCH_CANCEL = 27;
    private static final int MSG_SEARCH_NEXT = 28;
    private static final int MSG_SEARCH_PREVIOUS = 29;
    private static final int MSG_SET_ADVERTISEMENT_MANAGER = 52;
    private static final int MSG_GET_SHEET = 55;
    private static final int MSG_SET_SCROLLS = 56;
    private static final int MSG_SET_ANIMATION_TYPE = 57;

    /**
     * Simple class name used to build the text of each handler log entry.
     */
    private final String logTag = this.getClass().getSimpleName();

    /** 直前の requestReference, paginate, resolveReference の状態 */
    public SeekState seekState = SeekState.IDLE;

    /**
     * 最後に呼び出された requestReference, paginate, resolveReference の TaskBroker
     * {@link SeekState}, {@link #pendingBroker}が null 以外の状態のときは
     * 対応する処理が完了していないことを意味する．
     */
    private TaskBroker<?, ?> pendingBroker = null;

    /** 直前の seek 処理で使用された参照オブジェクト． */
    public Serializable seekReference = null;

    /**
     * When false, paginate only queues an empty MSG_PAGINATE and returns, without forwarding
     * settings or creating a broker, so no BOOK_PAGINATED reply is awaited.
     */
    public boolean ready;
    public Book book = null;
    /**
     * Starts at 0 by 0; read by paginate (MSG_SET_SIZE), by the centre calculation for the current
     * sheet and by the last-page clamp in showPage.
     */
    public Size2D viewSize = new Size2D(0, 0);
    /**
     * Must be non-null before showPage reaches the last page, since equals is called on it there.
     */
    public PageView.ScrollDirection scrollDirection;
    public PageView.AnimationType animationType;
    public AdvertisementManager advertisementManager;
    public boolean visible = true;
    public String text = null;
    public Drawable background = null;
    public int index = 0;
    public int displayMode = ContentOperator.defaultHighlightColor;
    public PageView.AnalysisListener analysisListener = null;
    public CancellableThread thread = null;
    private SearchManager.ResultReceiver resultReceiver = null;

    public VideoSettingCallback videoSettingCallback = null;

    /**
     * Replaced only when a BOOK_PAGINATED reply carries a non-null direction; a failed pagination
     * keeps the previous value.
     */
    public PageProgressionDirection progressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;

    public int offset = 0;
    public boolean scrollable = true;
    /**
     * While null, MSG_NOTIFY_CURRENT_SHEETS replies are ignored and currentPageNo is not updated.
     */
    public ScrollParam scrollParam = null;

    private RenderedSheet renderedSheet = null;

    /** 現在表示中のSheet */
    private Sheet currentSheet = null;

    /** operator の処理を実行するハンドラ */
    public final SuspendableHandler suspendableHandler;

    /** ContentOperator の実装クラス */
    private ComicContentOperator contentOperator;

    /** ページ番号管理オブジェクト */
    public final PageNoManager pageNoManager;

    // operator側から呼び出されるHandler
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that constructed the proxy, because the Handler is
            // created with the no-argument constructor.
            switch (msg.what) {
                case LOW_RESOLUTION_MODE: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_LOW_RESOLUTION_MODE)");
                    Log.error();
                    // The payload must be a Float or the cast throws; the value is not passed on
                    // to the callback.
                    float w = (Float) msg.obj;
                    callback.onLowResolutionMode();
                }
                break;

                case OUT_OF_MEMORY_ERROR: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_OUT_OF_MEMORY_ERROR)");
                    Log.error();
                    Object error = msg.obj;
                    callback.onOutOfMemory();
                }
                break;

                case BOOK_LOAD_ERROR: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_BOOK_LOAD_ERROR)");
                    Log.error();
                    callback.onBookLoadError();
                }
                break;

                case BOOK_SIZE_ERROR: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_BOOK_SIZE_ERROR)");
                    Log.error();
                    callback.onBookSizeError();
                }
                break;

                case BOOK_PAGINATION_ERROR: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_BOOK_PAGINATION_ERROR)");
                    Log.error();
                    callback.onBookPaginationError();
                }
                break;

                case REFERENCE_OBTAINED: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_REFERENCE_OBTAINED)");
                    Log.error();
                    TaskBroker taskBroker = (TaskBroker) msg.obj;

                    // Identity check against pendingBroker: if a later seek call cancelled and
                    // replaced this broker, the stale reply is dropped and does not drive the
                    // chain.
                    if (taskBroker == pendingBroker) {
                        Index index;
                        try {
                            // Handlerが十分軽いことを前提に getUninterruptibly を使う
                            index = (Index) taskBroker.getUninterruptibly();
                        } catch (ExecutionException e) {
                            // A failed reference lookup is treated as impossible and aborts with
                            // an AssertionError rather than ending the seek.
                            throw new AssertionError(e);
                        }
                        // The obtained Index's reference, or null if none, becomes the seek
                        // target, so pagination continues the chain toward resolveReference.
                        paginate((index == null) ? null : index.reference);
                    }
                }
                break;

                case BOOK_PAGINATED: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_BOOK_PAGINATED)");
                    Log.error();
                    TaskBroker taskBroker = (TaskBroker) msg.obj;

                    if (taskBroker == pendingBroker) {
                        PageProgressionDirection direction;
                        try {
                            // Handlerが十分軽いことを前提に getUninterruptibly を使う
                            direction = (PageProgressionDirection) taskBroker.getUninterruptibly();
                        } catch (ExecutionException e) {
                            throw new AssertionError();
                        }
                        // A null direction means pagination failed; onPaginated(false) is then the
                        // only step, and seekState stays PAGINATING with the broker still pending.
                        boolean success = (direction != null);
                        if (success) {
                            progressionDirection = direction;
                        }
                        callback.onPaginated(success);
                        if (success) {
                            // With a saved reference the chain goes on to resolve it; with none,
                            // the seek ends here and the first page is reported as the target.
                            if (seekReference != null) {
                                resolveReference(seekReference);
                            } else {
                                cancelTask();
                                seekState = SeekState.IDLE;
                                seekReference = null;
                                pendingBroker = null;
                                callback.onReferenceResolved(pageNoManager.getFirstPageNo());
                            }
                        }
                    }
                }
                break;

                case REFERENCE_RESOLVED: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_REFERENCE_RESOLVED)");
                    Log.error();
                    TaskBroker taskBroker = (TaskBroker) msg.obj;

                    if (taskBroker == pendingBroker) {
                        int pageNo;
                        try {
                            // Handlerが十分軽いことを前提に getUninterruptibly を使う
                            pageNo = (Integer) taskBroker.getUninterruptibly();
                        } catch (ExecutionException e) {
                            throw new AssertionError(e);
                        }
                        // Example: with pages 1 to 10, a resolved page of 12 or 0 becomes
                        // Integer.MIN_VALUE, the value isPageNoValid and getSheet treat as no
                        // page.
                        if (pageNo < pageNoManager.getFirstPageNo() || pageNoManager.getLastPageNo() < pageNo) {
                            pageNo = Integer.MIN_VALUE; // 参照が無効な場合に表示するページは無い
                        }
                        // State is reset to IDLE and the broker cleared before notifying, so the
                        // callback may start a new seek from inside onReferenceResolved.
                        cancelTask();
                        seekState = SeekState.IDLE;
                        seekReference = null;
                        pendingBroker = null;
                        callback.onReferenceResolved(pageNo);
                    }
                }
                break;

                case SEARCH_FINISHED: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_SEARCH_FINISHED)");
                    Log.error();
                    SearchManager.Result result = (SearchManager.Result) msg.obj;
                    // Results are dropped unless a receiver was installed through
                    // searchManager.setResultReceiver; arg1 is passed through unchanged.
                    if (resultReceiver != null) {
                        resultReceiver.onResult(result, msg.arg1);
                    }
                }
                break;

                case SELECTION_CHANGED: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_SELECTION_CHANGED)");
                    Log.error();
                    int key = msg.arg1;
                    SelectionListener.SelectionState selectionState = (SelectionListener.SelectionState) msg.obj;
                    callback.onSelectionChanged(selectionState);
                }
                break;

                case END_SELECTION: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_END_SELECTION)");
                    Log.error();
                    int key = msg.arg1;
                    String text = (String) msg.obj;
                    callback.onSelectionEnded(text);
                }
                break;

                case SHOW_CUSTOM_VIEW: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_SHOW_CUSTOM_VIEW)");
                    Log.error();
                    CustomViewListener.CustomViewContainer container =
                            (CustomViewListener.CustomViewContainer) msg.obj;
                    callback.onShowCustomView(container);
                }
                break;

                case HIDE_CUSTOM_VIEW: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_HIDE_CUSTOM_VIEW)");
                    Log.error();
                    callback.onHideCustomView();
                }
                break;

                case CONTENT_ADDED:
                case CONTENT_CHANGED: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_CONTENT_ADDED/MSG_CONTENT_CHANGED)");
                    Log.error();
                    // arg1 and arg2 are the first and last image index; the range is invalidated
                    // in the shared ComicRenderedSheets instance, not only for this proxy.
                    invalidateRange(msg.arg1, msg.arg2);
                }
                break;

                case MSG_SINGLE_TAP: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_SINGLE_TAP)");
                    Log.error();
                    BookContentMotionEvent e =
                            (BookContentMotionEvent)msg.obj;
                    callback.onUserEvent(e);
                }
                break;

                case MSG_CONTENTMESSAGE: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_CONTENTMESSAGE)");
                    Log.error();
                    ContentMessage message =
                            (ContentMessage)msg.obj;
                    callback.onContentMessage(message);
                }
                break;

                case MSG_NOTIFY_CURRENT_SHEETS: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_NOTIFY_CURRENT_SHEETS)");
                    Log.error();
                    Sheet[] sheets = (Sheet[]) msg.obj;
                    if(scrollParam != null) {
                        int pageNo;
                        // With one sheet its first page is taken directly and currentSheet is left
                        // as it was; with several, the sheet whose centre is nearest the middle of
                        // the view wins.
                        if (sheets.length == 1) {
                            pageNo = sheets[0].getFirstPage();
                        } else {
                            // 表示領域の中央に最も近いSheetを現在のSheetとする
                            int anchor;
                            int nearest = Integer.MAX_VALUE;
                            int near = 0;
                            int i = 0;
                            if (scrollParam.isVertical()) {
                                // Anchor in content units: for example origin 1000, view height
                                // 800 and scale 2 give 1000 + 200 = 1200; a sheet at positionY
                                // 1100 with height 300 has centre 1250 and diff 50.
                                anchor = scrollParam.origin + (int) (viewSize.height / scrollParam.scale / 2.0F);
                                for (Sheet sheet : sheets) {
                                    int diff = Math.abs(anchor - (sheet.positionY + sheet.getSize().height / 2));
                                    // Strict comparison keeps the earliest sheet when two are
                                    // equally near.
                                    if (nearest > diff) {
                                        nearest = diff;
                                        near = i;
                                    }
                                    i++;
                                }
                            } else {
                                // Scrolled fully to the start picks the first sheet, and scrolled
                                // fully to the end picks the last. Example: width 1080 and scale
                                // 1.5 give 720 units of view, so with a suffix count of 5000 the
                                // end offset is 4280.
                                if (scrollParam.offset == 0) {
                                    near = 0;
                                } else if (scrollParam.offset == pageNoManager.getSuffixCount() - viewSize.width / scrollParam.scale) {
                                    near = sheets.length - 1;
                                } else {
                                    // Otherwise the anchor is the horizontal middle of the view;
                                    // in the example above, offset 2000 gives an anchor of 2360.
                                    anchor = scrollParam.offset + (int) (viewSize.width / scrollParam.scale / 2.0F);
                                    for (Sheet sheet : sheets) {
                                        int diff = Math.abs(anchor - (sheet.positionX + sheet.getSize().width / 2));
                                        if (nearest > diff) {
                                            nearest = diff;
                                            near = i;
                                        }
                                        i++;
                                    }
                                }
                            }
                            currentSheet = sheets[near];
                            pageNo = sheets[near].getFirstPage();
                        }
                        // Only a change of page triggers a preload around the new page and
                        // onCurrentSheetChanged; repeated reports for the same page do nothing.
                        if (pageNo != currentPageNo) {
                            currentPageNo = pageNo;
                            suspendableHandler.postMessage(MSG_PRELOAD_SHEET, pageNo, 0);
                            callback.onCurrentSheetChanged();
                        }
                    }
                }
                break;

                case MSG_NOTIFY_SHEET: {
                    new StringBuilder().append(logTag).append(":handleMessage(MSG_NOTIFY_SHEET)");
                    Log.error();
                    Sheet sheet = (Sheet) msg.obj;
                    callback.onSheetNotified(sheet);
                }
                break;

            }
        }
    };

    private final Callback callback;

    private Context context;

    /**
     * Returns the inclusive sequence, e.g. range(3, 5) is {3, 4, 5}. min equal to max + 1 gives an
     * empty array, and max below min - 1 throws NegativeArraySizeException.
     * range(Integer.MIN_VALUE, Integer.MAX_VALUE) wraps the length to 0 and yields an empty array.
     */
    public static int[] range(int min, int max) {
        int[] range = new int[max - min + 1];
        for(int i = 0; i < range.length; i++) {
            range[i] = min + i;
        }
        return range;
    }

    /**
     * コンストラクタ．
     * operatorの生成とSuspendableHandlerの開始を行う．
     * @param context 文脈
     * @param callback 通知先
     */
    public ComicContentOperatorProxy(Context context, Callback callback) {
        // Both arguments are checked before anything is created, so a failed construction starts
        // no handler.
        if (context == null) {
            throw new NullPointerException();
        }
        if (callback == null) {
            throw new NullPointerException();
        }

        this.context = context;
        this.callback = callback;

        // The operator receives this proxy's handler so its replies return here. pageNoManager is
        // taken from the operator and read directly on this side for page bounds.
        contentOperator = new ComicContentOperator(handler);
        suspendableHandler = new SuspendableHandler(contentOperator, "ContentOperator");
        pageNoManager = contentOperator.getPageNoManager();

        // Starting the handler is the last step, after every final field it relies on is assigned.
        suspendableHandler.start();
    }

    /**
     * 指定のページ番号が有効なページであるかを返す．
     * @param pageNo ページ番号
     * @return pageNoが有効なページを指しているかどうか
     */
    private boolean isPageNoValid(int pageNo) {
        // Integer.MIN_VALUE is the shared marker for no page, used by currentPageNo and by
        // unresolved references.
        if (pageNo == Integer.MIN_VALUE) {
            return false;
        } else {
            return (pageNoManager.getFirstPageNo() <= pageNo && pageNo <= pageNoManager.getLastPageNo());
        }
    }

    /**
     * 本を開く．
     * @param seekReference 表示位置の参照オブジェクト
     */
    public final void open(Book book, Serializable seekReference) {
        this.book = book;

        // Any still-queued earlier load is discarded, and the load is posted ahead of pagination
        // for the new book.
        suspendableHandler.removeMessages(MSG_LOAD_BOOK);
        suspendableHandler.postMessage(MSG_LOAD_BOOK, book);

        paginate(seekReference);
    }

    /**
     * 中断した seek 処理を再開する．
     */
    public final void resumeSeek() {
        // REQUESTING_REFERENCE needs nothing, because the pending reply will itself continue into
        // paginate. PAGINATING and RESOLVING_REFERENCE restart from paginate with the saved
        // reference. IDLE first asks the operator for the current reference, then runs the whole
        // chain.
        switch (seekState) {
            case REQUESTING_REFERENCE:
                // 終了処理に進むために再開する必要はない
                break;
            case PAGINATING:
            case RESOLVING_REFERENCE:
                paginate(seekReference);
                break;
            case IDLE:
                requestReference();
                break;
            default:
                break;
        }
    }
    public int currentPageNo = Integer.MIN_VALUE;

    /**
     * 指定のページの情報を含むSheetを返す．
     * @param pageNo ページ番号
     * @return 指定のページを含むSheet．取得できない場合は null
     */
    public final Sheet getSheet(int pageNo) {
        // Fast path: a page inside the cached current sheet is answered without a round trip to
        // the operator.
        if (currentSheet != null && currentSheet.getFirstPage() <= pageNo && currentSheet.getLastPage() >= pageNo) {
            return currentSheet;
        }

        if (pageNo == Integer.MIN_VALUE) {
            return null;
        }

        // The broker carries the page number as input; the caller then blocks until the operator
        // completes or cancels it.
        TaskBroker taskBroker = new TaskBroker<>(pageNo);

        new StringBuilder("getSheetForPageNo(").append(pageNo).append(") : call");
        Log.error();
        suspendableHandler.postMessage(MSG_GET_SHEET, taskBroker);
        Sheet sheet = null;
        try {
            sheet = (Sheet) taskBroker.getUninterruptibly();
        } catch (CancellationException e) {
            // キャンセルされた場合は null のまま続ける
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
        "getSheetForPageNo() : sheet:".concat(String.valueOf(sheet));
        Log.error();
        // A preload around the requested page is queued even when no sheet was returned.
        suspendableHandler.postMessage(MSG_PRELOAD_SHEET, pageNo, 0);
        return sheet;
    }

    /**
     * 指定のページが表示される位置にスクロールする．
     * @return 表示可能な場合は`true`．そうでない場合は`false`．
     */
    public final boolean showPage(int pageNo) {
        // Scrolls to the sheet's top-left corner. On the last page the position is clamped so the
        // view ends at the content end: a trailing count of 12000 and view height 1920 give y =
        // 10080.
        Sheet currentSheet = getSheet(pageNo);
        if(currentSheet == null) {
            return false;
        }
        int x = currentSheet.positionX;
        int y = currentSheet.positionY;

        if(pageNo == pageNoManager.getLastPageNo()) {
            if (scrollDirection.equals(PageView.ScrollDirection.VERTICAL)) {
                y = pageNoManager.getTrailingCount() - viewSize.height;
            } else {
                x = pageNoManager.getSuffixCount() - viewSize.width;
            }
        }
        callback.onScrollTo(x, y);
        return true;
    }
    /**
     * @param direction 基準ページからの方向．
     */
    public final boolean movePage(LogicalDirection direction) {
        // The wrapper always displays, and maps a null result to false.
        Boolean result = movePageAndDisplay(direction, true);
        return result != null && result;
    }


    /**
     * 現在の表示ページを基準に，指定の方向の表示ページに移動する．
     * @param displayAfterCalc 移動が可能な場合はページ移動する
     * @return ページ移動が可能な場合は`true`．そうでない場合は`false`．
     */
    public final Boolean movePageAndDisplay(LogicalDirection direction, boolean displayAfterCalc) {
        // The neighbouring page is taken from the current sheet's bounds: for a sheet holding
        // pages 4 and 5, BACKWARD gives 3 and FORWARD gives 6. Any other direction throws
        // AssertionError.
        Sheet currentSheet = getSheet(currentPageNo);
        if(currentSheet == null) {
            return false;
        }
        int pageNo;
        switch (direction) {
            case BACKWARD:
                pageNo = currentSheet.getFirstPage() - 1;
                break;
            case FORWARD:
                pageNo = currentSheet.getLastPage() + 1;
                break;
            default:
                throw new AssertionError();
        }
        // Moving past either end, or having no current page, returns false without scrolling; with
        // displayAfterCalc false the method only reports whether the move is possible.
        if (!isPageNoValid(pageNo)) {
            return false;
        }
        if(displayAfterCalc) {
            showPage(pageNo);
        }
        return true;
    }

    /**
     * 指定のrangeの画像の表示状態を無効化する．
     * @param firstIndex 再描画の開始画像index
     * @param lastIndex 再描画の終了画像index
     */
    private static void invalidateRange(int firstIndex, int lastIndex) {
        ComicRenderedSheets.getInstance().invalidateSheetsInRange(firstIndex, lastIndex);
    }

    /**
     * Cancels without interrupting the operator, then clears the field so a later reply from that
     * broker fails the identity check in the handler.
     */
    private void cancelTask() {
        if (pendingBroker != null) {
            pendingBroker.cancel(false);
            pendingBroker = null;
        }
    }

    /**
     * Starts a seek from the operator's current position: the broker has no input, and its reply
     * arrives as REFERENCE_OBTAINED, which calls paginate.
     */
    private void requestReference() {
        cancelTask();

        seekState = SeekState.REQUESTING_REFERENCE;
        seekReference = null;

        pendingBroker = new TaskBroker<>(null);
        pendingBroker.postMessageAsync(handler.obtainMessage(REFERENCE_OBTAINED, pendingBroker));

        suspendableHandler.postMessage(MSG_GET_REFERENCE, pendingBroker);
    }

    /**
     * コンテンツの open または設定変更に応じて，コンテンツの paginate を行う．
     * 処理完了は handler に通知される．
     * @param seekReference 表示位置の参照オブジェクト
     */
    public final void paginate(Serializable seekReference) {
        // Clearing currentSheet and currentPageNo keeps getSheet's fast path from returning a
        // sheet from the old layout, and makes the next sheet report count as a page change.
        cancelTask();

        seekState = SeekState.PAGINATING;
        this.seekReference = seekReference;

        currentSheet = null;
        currentPageNo = Integer.MIN_VALUE;

        if (!ready) {
            suspendableHandler.removeMessages(MSG_PAGINATE);
            suspendableHandler.postMessage(MSG_PAGINATE, null);
            return;
        }

        // Each setting replaces any queued older value and is posted before MSG_PAGINATE, so the
        // operator paginates with the current size, scroll direction, animation type and
        // advertisement manager.
        callback.onPaginationStarting();

        suspendableHandler.removeMessages(MSG_SET_SIZE);
        suspendableHandler.postMessage(MSG_SET_SIZE, viewSize);
        suspendableHandler.removeMessages(MSG_SET_SCROLLS);
        suspendableHandler.postMessage(MSG_SET_SCROLLS, scrollDirection);
        suspendableHandler.removeMessages(MSG_SET_ANIMATION_TYPE);
        suspendableHandler.postMessage(MSG_SET_ANIMATION_TYPE, animationType);
        suspendableHandler.removeMessages(MSG_SET_ADVERTISEMENT_MANAGER);
        suspendableHandler.postMessage(MSG_SET_ADVERTISEMENT_MANAGER, advertisementManager);

        // The broker's input is the seek reference; its reply, a PageProgressionDirection or null,
        // arrives as BOOK_PAGINATED.
        pendingBroker = new TaskBroker<>(seekReference);
        pendingBroker.postMessageAsync(handler.obtainMessage(BOOK_PAGINATED, pendingBroker));

        suspendableHandler.removeMessages(MSG_PAGINATE);
        suspendableHandler.postMessage(MSG_PAGINATE, pendingBroker);
    }

    /**
     * 参照オブジェクトに対応するページ番号を解決する．
     * 処理完了は handler に通知される．
     * @param reference 表示位置の参照オブジェクト
     */
    public final void resolveReference(Serializable reference) {

        // Older queued resolve requests are not removed; they still run, but their brokers have
        // been cancelled and replaced, so the handler ignores their replies.
        cancelTask();

        seekState = SeekState.RESOLVING_REFERENCE;
        this.seekReference = reference;

        pendingBroker = new TaskBroker<>(reference);
        // The reply carries an Integer page number and arrives as REFERENCE_RESOLVED, which ends
        // the seek.
        pendingBroker.postMessageAsync(handler.obtainMessage(REFERENCE_RESOLVED, pendingBroker));

        suspendableHandler.postMessage(MSG_RESOLVE_REFERENCE, pendingBroker);
    }

    /**
     * 対象ページ内の文字列を検索する．
     */
    public final SearchManager searchManager = new SearchManager() {
        @Override
        public void setResultReceiver(ResultReceiver resultReceiver) {
            ComicContentOperatorProxy.this.resultReceiver = resultReceiver;
        }

        @Override
        public final void search(String text, int startFrom, Set<Option> options) {
            if (text == null) {
                throw new NullPointerException();
            }

            // The options are copied so that later changes by the caller cannot alter a queued
            // search. Null or empty becomes an empty set because EnumSet.copyOf cannot copy an
            // empty collection that is not itself an EnumSet.
            Set<Option> optionsCopy = (options == null || options.isEmpty()) ? Collections.<Option>emptySet() : EnumSet.copyOf(options);
            suspendableHandler.postMessage(MSG_SEARCH, new SearchParameter(text, startFrom, optionsCopy));
        }

        @Override
        public final void cancel() {
            // Cancel, next and previous carry no payload and act on whatever search the operator
            // currently holds.
            suspendableHandler.postMessage(MSG_SEARCH_CANCEL);
        }

        @Override
        public final void findNext() {
            suspendableHandler.postMessage(MSG_SEARCH_NEXT);
        }

        @Override
        public final void findPrevious() {
            suspendableHandler.postMessage(MSG_SEARCH_PREVIOUS);
        }
    };

    /**
     * 本文中の画像をすべて無効化する．
     */
    public static void invalidateAll() {
        // The full int range covers every image index.
        invalidateRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** スクロール状態 */
    public class ScrollParam {
        public PageView.ScrollDirection direction;
        public float scale;
        /**
         * Vertical scroll position in content units, used as the top of the view when picking the
         * current sheet.
         */
        public int origin;
        /**
         * Horizontal scroll position in content units, compared against 0 and against the end
         * offset when picking the current sheet.
         */
        public int offset;
        public Size2D pageSize;

        /**
         * Only VERTICAL counts as vertical; a null direction throws in the switch.
         */
        public final boolean isVertical() {
            switch (direction) {
                case VERTICAL:
                    return true;
            }
            return false;
        }
    }

    /** {@link #seekState}のenumの定義 */
    public enum SeekState {
        /** {@link #requestReference}の実行中 */
        REQUESTING_REFERENCE,
        /** {@link #paginate}の実行中 */
        PAGINATING,
        /** {@link #resolveReference}の実行中 */
        RESOLVING_REFERENCE,
        /** 上記以外の状態 */
        IDLE,
    }

    /**
     * Asks the operator to render, with no payload.
     */
    public void requestRender() {
        suspendableHandler.postMessage(MSG_RENDER);
    }

    /** プロキシからの通知を受けるコールバック */
    public interface Callback extends UserEventListener {
        /**
         * Called from paginate before the settings are posted. Later in a seek, onPaginated
         * precedes onReferenceResolved, and both come from the handler thread.
         */
        void onPaginationStarting();
        void onPaginated(boolean success);
        void onReferenceResolved(int pageNo);
        void onLowResolutionMode();
        void onOutOfMemory();
        void onBookLoadError();
        void onBookSizeError();
        void onBookPaginationError();
        void onSelectionEnded(String text);
        void onSelectionChanged(SelectionListener.SelectionState state);
        void onContentMessage(ContentMessage message);
        /**
         * Called directly from showPage on the caller's thread, not through the handler.
         */
        void onScrollTo(int x, int y);
        void onShowCustomView(CustomViewListener.CustomViewContainer container);
        void onHideCustomView();
        void onCurrentSheetChanged();
        void onSheetNotified(Sheet sheet);
    }
}
