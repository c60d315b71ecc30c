/*
 * Lets callers on another thread use a PaginatedEPUBContent that lives on the content looper. Each
 * query wraps its argument in a TaskBroker, posts it to ContentHandler and then waits for the
 * handler to set the result. This covers sheet lookups, scroll sheets and reference lookups.
 * Search commands and disposal are posted without waiting. In the other direction, the content's
 * listener and search result receiver are replaced by a ListenerHandler, which refreshes the
 * mirrored page numbers and re-posts each callback to the listener looper. There it reaches the
 * inherited listener field or resultReceiver. Messages on one handler run in the order they were
 * posted, so requests reach the content in call order.
 */
package com.talbeza.android.nfbookreader.epub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbeza.android.nfbookreader.Index;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.PageNoManager;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.SearchManager;
import com.talbeza.android.nfbookreader.SearchParameter;
import com.talbeza.android.nfbookreader.TaskBroker;
import com.talbeza.android.nfbookreader.rendering.ComicContentOperatorProxy;
import com.talbeza.android.nfbookreader.rendering.CustomViewListener;
import com.talbeza.android.nfbookreader.rendering.PaginatedContent;
import com.talbeza.android.nfbookreader.rendering.Sheet;
import com.talbeza.util.epub.EPUBPublication;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * A paginated content implementation for EPUB. Forwards requests to the content on the
 * looper of the rendering controller and delivers call-backs on the listener's looper.
 */
final class PaginatedEPUBContentProxy extends PaginatedContent implements SearchManager {
    /**
     * Queue onto the content looper; every request method below goes through it.
     */
    private final ContentHandler contentHandler;
    /**
     * Most access to the content goes through contentHandler. The exceptions are the constructor,
     * getPageProgressionDirection, and ListenerHandler's copies of content.sheets.
     */
    private final PaginatedEPUBContent content;
    /**
     * May be null; getIndices then returns an empty list.
     */
    private final EPUBPublication publication;

    // This PageNoManager can be accessed by multiple threads.
    private final PageNoManager.MirroringPageNoManager pageNoManager;

    /**
     * Null until setResultReceiver is called. It is written on the caller's thread and read by
     * ListenerHandler on the listener looper when a search result arrives.
     */
    private ResultReceiver resultReceiver = null;

    /**
     * The content looper runs the requests and the listener looper runs the call-backs. They may
     * be the same looper or different ones.
     */
    public PaginatedEPUBContentProxy(final PaginatedEPUBContent content,
                                     EPUBPublication publication,
                                     final Looper listenerLooper, Looper contentLooper) {
        contentHandler = new ContentHandler(contentLooper);
        this.content = content;
        pageNoManager = new PageNoManager.MirroringPageNoManager();
        this.publication = publication;

        // Mirror the page numbers the content already has.
        pageNoManager.copyFrom(content.sheets);

        // From here on, every call-back and search result from the content goes through this
        // handler, not straight to a client.
        ListenerHandler listenerHandler = new ListenerHandler(listenerLooper);
        content.listener = listenerHandler;
        content.searchManager.setResultReceiver(listenerHandler);
    }

    @Override // PaginatedContent
    public final Sheet getSheet(int index) {
        // The index travels in task.value; the MSG_SHEET_FOR_NO case calls content.getSheet on the
        // content looper and stores the sheet in the task.
        TaskBroker<Integer, Sheet> task = new TaskBroker<>(index);
        contentHandler.dispatch(MSG_SHEET_FOR_NO, task);
        return await(task);
    }

    @Override // PaginatedContent
    public final Sheet[] getScrollSheets(ComicContentOperatorProxy.ScrollParam scrollParam) {
        // Same round trip as getSheet, but the content answers with an array from getScrollSheets.
        TaskBroker<ComicContentOperatorProxy.ScrollParam, Sheet[]> task = new TaskBroker<>(scrollParam);
        contentHandler.dispatch(MSG_SHEETS_FOR_SCROLL_OFFSET, task);
        return await(task);
    }

    @Override // PaginatedContent
    public final Sheet getScrollSheet(ComicContentOperatorProxy.ScrollParam scrollParam) {
        // Single-sheet variant of getScrollSheets, answered by content.getScrollSheet.
        TaskBroker<ComicContentOperatorProxy.ScrollParam, Sheet> task = new TaskBroker<>(scrollParam);
        contentHandler.dispatch(MSG_SHEET_FOR_SCROLL_OFFSET, task);
        return await(task);
    }

    /**
     * Returns Integer.MIN_VALUE for a null key or for one that Utils.toUri turns into null.
     * Integer keys are passed on as they are. A string starting with "epubcfi" gets a '#' in front
     * before it is converted.
     */
    @Override // PaginatedContent
    public final int findIndex(Serializable key) {
        if (key == null) {
            return Integer.MIN_VALUE;
        }
        if (!(key instanceof Integer)) {
            // The key is an Index, an anchor ID, an EPUB-CFI, or an invalid object.
            // Convert it to URI + anchor ID and pass it to the content.
            if (key.toString().startsWith("epubcfi")) {
                // For example "epubcfi(/6/4)" becomes "#epubcfi(/6/4)", so Utils.toUri receives it
                // in fragment form like an anchor ID.
                key = '#' + key.toString();
            }
            // The key now holds whatever Utils.toUri returned, and that value is what the content
            // receives.
            key = Utils.toUri(key);
            if (key == null) {
                return Integer.MIN_VALUE;
            }
        }
        // If the content cannot answer at once, the MSG_PAGE_NO_FOR_REFERENCE case parks this task
        // in content.pendingTasks. The await below then keeps waiting for it.
        TaskBroker<Serializable, Integer> task = new TaskBroker<Serializable, Integer>(key);
        contentHandler.dispatch(MSG_PAGE_NO_FOR_REFERENCE, task);
        return await(task);
    }

    @Override // PaginatedContent
    public final PageNoManager getPageNoManager() {
        return pageNoManager;
    }

    @Override // PaginatedContent
    public final PageProgressionDirection getPageProgressionDirection() {
        return content.progressionDirection;
    }

    @Override // PaginatedContent
    public final List<Index> getIndices() {
        // With no publication there is no navigation data, so the table of contents is empty
        // rather than null.
        if (publication == null) return Collections.emptyList();
        EPUBPublication.NavigationItem[] items;
        // The "toc" navigation list is preferred; the publication's table of contents is the
        // fallback when that list is absent.
        EPUBPublication.NavigationList toc = publication.getNavigationList("toc");
        if (toc != null) {
            items = toc.getItems();
        } else {
            items = publication.getTableOfContents();
        }
        List<Index> indices = new ArrayList<Index>(items.length);
        for (EPUBPublication.NavigationItem item : items) {
            // Items reporting isExpanded are left out of the result.
            if (item.isExpanded()) continue;
            URI uri = item.getUri();
            String title = item.getLabel();
            int level = item.getDepth();
            // Only the URI, label and depth come from the item. The page number is set to
            // Integer.MIN_VALUE, the same value findIndex uses for an unusable key.
            indices.add(new Index(Integer.MIN_VALUE, uri, title, level));
        }
        return indices;
    }

    /**
     * Shared by every blocking request. The result comes back through task.getUninterruptibly once
     * the ContentHandler has set it.
     */
    private static <R> R await(TaskBroker<?, R> task) {
        try {
            return task.getUninterruptibly();
        } catch (ExecutionException e) {
            // Rethrown as an AssertionError, which is unchecked, so the public request methods
            // need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Override public final void setResultReceiver(ResultReceiver resultReceiver) {
        // The receiver is used for results delivered through ListenerHandler's MSG_SEARCH_FINISHED
        // case.
        this.resultReceiver = resultReceiver;
    }

    @Override public final void search(String query, int startPageNo, Set<Option> options) {
        // startPageNo is carried as the parameter's startPosition. Results arrive later through
        // ListenerHandler.onResult, not as a return value.
        SearchParameter parameter = new SearchParameter(query, startPageNo, options);
        contentHandler.dispatch(MSG_SEARCH_START, parameter);
    }

    @Override public final void cancel() {
        // The ContentHandler case for MSG_SEARCH_NEXT calls cancel on the content's search
        // manager, so the codes and actions pair as written there.
        contentHandler.sendEmptyMessage(MSG_SEARCH_NEXT);
    }

    @Override // SearchManager
    public final void findNext() {
        // Handled by the MSG_SEARCH_PREVIOUS case, which calls findNext on the content's search
        // manager.
        contentHandler.sendEmptyMessage(MSG_SEARCH_PREVIOUS);
    }

    @Override // SearchManager
    public final void findPrevious() {
        // Handled by the MSG_SEARCH_END case, which calls findPrevious on the content's search
        // manager.
        contentHandler.sendEmptyMessage(MSG_SEARCH_END);
    }

    @Override public final void onDispose() {
        // The content is only flagged as ended, on the content looper. Requests queued before this
        // still run first, because the handler processes messages in order.
        contentHandler.sendEmptyMessage(MSG_CLOSE);
    }

    @Override public final SearchManager getSearchManager() {
        // The proxy itself is the search manager. Search calls are relayed to
        // content.searchManager on the content looper.
        return this;
    }

    // Messages handled by ContentHandler
    private static final int MSG_SHEET_FOR_NO = 1;
    private static final int MSG_PAGE_NO_FOR_REFERENCE = 2;
    private static final int MSG_SEARCH_START = 3;
    private static final int MSG_SEARCH_NEXT = 4;
    private static final int MSG_SEARCH_PREVIOUS = 5;
    private static final int MSG_SEARCH_END = 6;
    private static final int MSG_CLOSE = 7;
    private static final int MSG_SHEET_FOR_SCROLL_OFFSET = 8;
    private static final int MSG_SHEETS_FOR_SCROLL_OFFSET = 9;

    // Messages handled by ListenerHandler
    private static final int MSG_NEW_SHEET_ADDED = 1;
    /**
     * These codes reuse the values 1 to 7 of the ContentHandler codes. They never clash, because
     * each set is only sent to and read by its own handler.
     */
    private static final int MSG_PAGE_COUNT_FIXED = 2;
    private static final int MSG_SHEET_CONTENT_CHANGED = 3;
    private static final int MSG_SEARCH_FINISHED = 4;
    private static final int MSG_HIGHLIGHT_TAPPED = 5;
    private static final int MSG_SHOW_CUSTOM_VIEW = 6;
    private static final int MSG_HIDE_CUSTOM_VIEW = 7;

    /**
     * Runs the requests of the proxy methods on the looper of the rendering controller.
     */
    final class ContentHandler extends Handler {

        /**
         * Binding to contentLooper makes handleMessage run on that looper's thread, whatever
         * thread sent the message.
         */
        public ContentHandler(Looper contentLooper) {
            super(contentLooper);
        }

        /**
         * obtainMessage takes a pooled Message, and sendToTarget queues it and returns at once.
         * Any waiting happens in await, not here.
         */
        public final void dispatch(int msgType, Object obj) {
            obtainMessage(msgType, obj).sendToTarget();
        }

        /**
         * Each case casts msg.obj back to the type its sender put in. There is no default case, so
         * an unknown code is ignored.
         */
        @Override public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHEET_FOR_NO: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SHEET_FOR_NO)");
                    Log.error();
                    @SuppressWarnings("unchecked")
                    TaskBroker<Integer, Sheet> task = (TaskBroker<Integer, Sheet>) msg.obj;
                    // task.value holds the boxed index that getSheet passed in.
                    int pageNo = (Integer) task.value;
                    Sheet sheet = content.getSheet(pageNo);
                    task.setResult(sheet);
                    break;
                }
                case MSG_SHEET_FOR_SCROLL_OFFSET: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SHEET_FOR_SCROLL_OFFSET)");
                    Log.error();
                    @SuppressWarnings("unchecked")
                    TaskBroker<ComicContentOperatorProxy.ScrollParam, Sheet> task =
                            (TaskBroker<ComicContentOperatorProxy.ScrollParam, Sheet>) msg.obj;
                    ComicContentOperatorProxy.ScrollParam scrollParam =
                            (ComicContentOperatorProxy.ScrollParam) task.value;
                    Sheet sheet = content.getScrollSheet(scrollParam);
                    task.setResult(sheet);
                    break;
                }
                case MSG_SHEETS_FOR_SCROLL_OFFSET: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SHEETS_FOR_SCROLL_OFFSET)");
                    Log.error();
                    @SuppressWarnings("unchecked")
                    TaskBroker<ComicContentOperatorProxy.ScrollParam, Sheet[]> task =
                            (TaskBroker<ComicContentOperatorProxy.ScrollParam, Sheet[]>) msg.obj;
                    ComicContentOperatorProxy.ScrollParam scrollParam =
                            (ComicContentOperatorProxy.ScrollParam) task.value;
                    Sheet[] sheets = content.getScrollSheets(scrollParam);
                    task.setResult(sheets);
                    break;
                }
                case MSG_PAGE_NO_FOR_REFERENCE: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_PAGE_NO_FOR_REFERENCE)");
                    Log.error();
                    @SuppressWarnings("unchecked")
                    TaskBroker<Serializable, Integer> task = (TaskBroker<Serializable, Integer>) msg.obj;
                    // When handleTask returns false, the task is not completed here. It is kept in
                    // content.pendingTasks, and the caller blocked in findIndex keeps waiting.
                    if (!content.handleTask(task)) {
                        content.pendingTasks.add(task);
                    }
                    break;
                }
                case MSG_SEARCH_START: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SEARCH_START)");
                    Log.error();
                    SearchParameter param = (SearchParameter) msg.obj;
                    // startPosition is the startPageNo given to search.
                    content.searchManager.search(param.query, param.startPosition, param.options);
                    break;
                }
                case MSG_SEARCH_NEXT: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SEARCH_NEXT)");
                    Log.error();
                    content.searchManager.cancel();
                    break;
                }
                case MSG_SEARCH_PREVIOUS: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SEARCH_PREVIOUS)");
                    Log.error();
                    content.searchManager.findNext();
                    break;
                }
                case MSG_SEARCH_END: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SEARCH_END)");
                    Log.error();
                    content.searchManager.findPrevious();
                    break;
                }
                case MSG_CLOSE: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_CLOSE)");
                    Log.error();
                    // No reply is sent, so onDispose has nothing to wait for.
                    content.ended = true;
                    break;
                }
            }
        }
    }

    /**
     * Forwards call-backs of the content to the client listener on the listener's looper.
     */
    final class ListenerHandler extends Handler implements ResultReceiver, ContentListener {
        /**
         * Binding to listenerLooper makes every client call-back run on that looper's thread.
         */
        public ListenerHandler(Looper listenerLooper) {
            super(listenerLooper);
        }

        @Override public final void onSheetLoaded(PaginatedContent sender, Sheet sheet) {
            // The mirror is refreshed on the content's calling thread before the message is
            // posted. When the client's onSheetLoaded runs, getPageNoManager therefore already
            // includes the new sheet.
            pageNoManager.copyFrom(content.sheets);
            obtainMessage(MSG_NEW_SHEET_ADDED, sheet).sendToTarget();
        }

        @Override public final void onContentLoaded(PaginatedContent sender) {
            // Same refresh as onSheetLoaded, so the final page numbers are mirrored before
            // onContentLoaded reaches the client.
            pageNoManager.copyFrom(content.sheets);
            sendEmptyMessage(MSG_PAGE_COUNT_FIXED);
        }

        /**
         * Unloading changes no page numbers here, so the mirror is not refreshed.
         */
        @Override public final void onSheetUnloaded(PaginatedContent sender, Sheet sheet) {
            obtainMessage(MSG_SHEET_CONTENT_CHANGED, sheet).sendToTarget();
        }

        @Override // SearchManager.ResultReceiver
        public final void onResult(Result result, int key) {
            // The search key rides in arg1 and the result in obj; arg2 is unused.
            obtainMessage(MSG_SEARCH_FINISHED, key, 0, result).sendToTarget();
        }

        @Override // ContentListener
        public final void onMessage(String id) {
            obtainMessage(MSG_HIGHLIGHT_TAPPED, id).sendToTarget();
        }

        @Override // ContentListener
        public final void onCustomViewAdded(CustomViewListener.CustomViewContainer view) {
            obtainMessage(MSG_SHOW_CUSTOM_VIEW, view).sendToTarget();
        }

        @Override // ContentListener
        public final void onUpdate() {
            // onUpdate is posted as MSG_HIDE_CUSTOM_VIEW, whose case calls
            // clientListener.onUpdate.
            obtainMessage(MSG_HIDE_CUSTOM_VIEW).sendToTarget();
        }

        @Override public final void handleMessage(Message msg) {
            // listener is read once into a local. If it is null, the message is dropped before the
            // switch, and this includes search results meant for resultReceiver.
            ContentListener clientListener = listener;
            if (clientListener == null) {
                return;
            }
            // The proxy, not the content, is passed as the sender, so clients only ever see the
            // proxy.
            PaginatedEPUBContentProxy proxy = PaginatedEPUBContentProxy.this;
            switch (msg.what) {
                case MSG_NEW_SHEET_ADDED: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_NEW_SHEET_ADDED)");
                    Log.error();
                    clientListener.onSheetLoaded(proxy, (Sheet) msg.obj);
                    break;
                }
                case MSG_PAGE_COUNT_FIXED: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_PAGE_COUNT_FIXED)");
                    Log.error();
                    clientListener.onContentLoaded(proxy);
                    break;
                }
                case MSG_SHEET_CONTENT_CHANGED: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SHEET_CONTENT_CHANGED)");
                    Log.error();
                    clientListener.onSheetUnloaded(proxy, (Sheet) msg.obj);
                    break;
                }
                case MSG_SEARCH_FINISHED: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SEARCH_FINISHED)");
                    Log.error();
                    // The receiver used here is the one set through setResultReceiver, not the
                    // client listener.
                    resultReceiver.onResult((Result) msg.obj, msg.arg1);
                    break;
                }
                case MSG_HIGHLIGHT_TAPPED: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_HIGHLIGHT_TAPPED)");
                    Log.error();
                    clientListener.onMessage((String) msg.obj);
                    break;
                }
                case MSG_SHOW_CUSTOM_VIEW: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_SHOW_CUSTOM_VIEW)");
                    Log.error();
                    clientListener.onCustomViewAdded((CustomViewListener.CustomViewContainer) msg.obj);
                    break;
                }
                case MSG_HIDE_CUSTOM_VIEW: {
                    new StringBuilder().append(getClass().getSimpleName())
                            .append(":handleMessage(MSG_HIDE_CUSTOM_VIEW)");
                    Log.error();
                    clientListener.onUpdate();
                    break;
                }
            }
        }
    }
}
