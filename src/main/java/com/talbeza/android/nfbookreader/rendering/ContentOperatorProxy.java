/*
 * Connects the UI thread to a background ContentOperator, which runs behind a SuspendableHandler.
 * Public calls post numbered messages to that operator. Replies come back as messages to
 * messageHandler, which both the operator and each TaskBroker are given, and are passed on to the
 * Callback. The proxy keeps a ring of three RenderedSheets, with currentIndex and wrapIndex
 * picking the current, next and previous slot, plus one overlay sheet; it decides which incoming
 * sheets to keep and sends the bitmaps of dropped ones back for release. Seeking runs as a state
 * machine (requestReference, paginate, resolveReference, reset), and rendering is only requested
 * while seekState is IDLE.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import com.talbeza.android.nfbookreader.concurrent.LooperExecutor;
import com.google.common.base.Objects;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * messageHandler is built with the no-argument Handler constructor, so its messages run on the
 * looper of the thread that creates this proxy; handleMessage and the public methods share the
 * fields below without locks.
 */
public final class ContentOperatorProxy
{
	/**
	 * The number of sheets for rendering.
	 */
	private static final int SHEET_COUNT = 3;
	/**
	 * A seek state of the proxy.
	 */
	public enum SeekState
	{
		/**
		 * Set by requestReference; seekTo refuses to seek and continueSeek leaves the pending
		 * request alone.
		 */
		REQUESTING_REFERENCE,
		/**
		 * Set by paginate; seekTo refuses to seek and continueSeek restarts pagination with
		 * seekReference.
		 */
		PAGINATING,
		/**
		 * Set by resolveReference; seekTo is allowed here and cancels the pending task.
		 */
		RESOLVING_REFERENCE,
		/**
		 * Only in this state are rendered sheets accepted, renders requested and scale updates
		 * sent.
		 */
		IDLE
	}
	/** Asynchronous state handling */
	public SeekState seekState = SeekState.IDLE;
	/**
	 * The task of the current seek step. Reply cases 7, 10 and 11 compare the task in the message
	 * with this field by identity, so replies from cancelled or replaced tasks are ignored.
	 */
	TaskBroker<?, ?> pendingTask = null;
	/**
	 * The interface to callback from this ContentOperatorProxy.
	 */
	public interface Callback extends HighlightChangeListener, HighlightGestureListener, UserEventListener
	{
		/**
		 * Called when a page is seeked.
		 * @param pageNo Integer.MIN_VALUE if the resolved page is out of range.
		 */
		void onSeekResult(int pageNo);

		/**
		 * Called when a rendered sheet other than the overlay is accepted.
		 * @param sheet
		 */
		void onSheetRendered(RenderedSheet sheet);

		/**
		 * @param minIndex index of first page
		 * @param maxIndex index of last page
		 */
		void onContentRangeChanged(int minIndex, int maxIndex);

		/**
		 * @param startPage the starting page
		 * @param contentURIList URI to add
		 */
		void onUriAdded(int startPage, Uri contentURIList);

		/**
		 * @param startPage the starting page
		 * @param contentURIList URI to remove
		 */
		void onUriRemoved(int startPage, Uri contentURIList);

		/**
		 * Called when the overlay sheet is accepted or the sheet tiler has changed.
		 */
		void onSheetsReady();

		void onBookLoadError();

		/**
		 * Called when there has been any error on the pagination process.
		 */
		void onPaginationError();

		/**
		 * @param success The result status of paginate().
		 */
		void onPaginated(boolean success);

		/**
		 * @param message
		 */
		void onContentMessage(ContentMessage message);

		void onShowCustomView(CustomViewListener.CustomViewContainer view);

		void onHideCustomView();

		void onSelectionChanged(SelectionListener.SelectionState state);

		/**
		 * Called when the word selection operation has ended.
		 */
		void onTextSelected(String text);

		void onLowResolution();

		void onOutOfMemory();
	}
	final Callback callback;
	/**
	 * When false, paginate posts code 12 with null and returns without creating a task, so no
	 * case-7 reply can match and seekState stays PAGINATING until another seek call.
	 */
	public boolean adEnabled;
	public Book book = null;
	/**
	 * Sent to the operator by paginate, used by requestSheet to clamp tile areas and by
	 * allocateBitmap as the bitmap size.
	 */
	public Size2D pageSize = new Size2D(0, 0);
	public AdvertisementManager advertisementManager;
	public boolean active = true;
	public String selectedText = null;
	public Drawable placeholder = null;
	public int pendingCount = 0;
	public int renderMode = ContentOperator.defaultHighlightColor;
	public PageView.AnalysisListener analysisListener = null;
	public CancellableThread cancellableThread = null;
	/**
	 * Reference carried through a seek; after a successful pagination a non-null value is resolved
	 * to a page, while null sends the reader to the first page.
	 */
	public Serializable seekReference = null;
	/**
	 * Taken from the operator in the constructor; gives the page bounds used by isInRange and case
	 * 11.
	 */
	public final PageNoManager pageNoManager;
	/**
	 * Set through searchManager; while null, search results arriving in case 12 are dropped.
	 */
	SearchManager.ResultReceiver searchResultReceiver = null;
	public final SuspendableHandler operatorHandler;
	/**
	 * Every method only posts a message to the operator; results come back asynchronously through
	 * case 12 to searchResultReceiver.
	 */
	public final SearchManager searchManager = new SearchManager()
	{
		@Override
		public void setResultReceiver(ResultReceiver receiver)
		{
			searchResultReceiver = receiver;
		}

		@Override
		public void search(String s, int flags, Set<Option> options)
		{
			// Fails on the caller's thread rather than later on the operator thread.
			if (s == null) { throw new NullPointerException(); }
			final Set<Option> immutableOptions;
			// EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty
			// and null cases get an empty set instead; the copy keeps later changes by the caller
			// out of the posted parameter.
			if (options == null || options.isEmpty())
			{
				immutableOptions = Collections.emptySet();
			}
			else
			{
				immutableOptions = EnumSet.copyOf(options);
			}
			SearchParameter param = new SearchParameter(s, flags, immutableOptions);
			operatorHandler.postMessage(26, param);
		}

		@Override
		public void cancel()
		{
			operatorHandler.postMessage(27);
		}

		@Override
		public void findNext()
		{
			operatorHandler.postMessage(28);
		}

		@Override
		public void findPrevious()
		{
			operatorHandler.postMessage(29);
		}
	};
	public VideoSettingCallback videoSettingCallback = null;
	/**
	 * Overwritten by each successful pagination result in case 7.
	 */
	public PageProgressionDirection progressionDirection = PageProgressionDirection.LEFT_TO_RIGHT; // Default is LTR
	/**
	 * Ring of slots: sheets[currentIndex] must contain targetPage, the next slot the pages right
	 * after it and the previous slot the pages right before it.
	 */
	public final RenderedSheet[] sheets = new RenderedSheet[SHEET_COUNT];
	/**
	 * True means the slot's content is stale. Set by invalidateRange and cleared by requestRender
	 * when it asks the operator to render that slot.
	 */
	private final boolean[] sheetPending = new boolean[SHEET_COUNT];
	/**
	 * Sheet that arrived with a slot index of SHEET_COUNT or more; allocateBitmap hands its bitmap
	 * on when it allocates a new one.
	 */
	public RenderedSheet overlaySheet = null;
	/**
	 * Slot in sheets holding the page being shown; moveByDirection keeps it in 0..2 through
	 * wrapIndex.
	 */
	public int currentIndex = 0;
	/** Target page index */
	public int targetPage = Integer.MIN_VALUE;
	private float scale = 1f;
	/**
	 * Last values given to setScale; updateScale sends nothing while visibleRect is null.
	 */
	private RectF visibleRect = null;
	/** Receives notifications from the operator thread */
	private final Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Codes not listed below are ignored.
			switch (msg.what)
			{
				case 3:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_NEW_RENDERED_SHEET)");
					Log.error();
					final int index = msg.arg1;
					final com.talbeza.android.nfbookreader.rendering.RenderedSheet renderedSheet = (RenderedSheet) msg.obj;
					// With the operator stopped, every held sheet and the overlay are dropped and
					// this sheet is not kept.
					if (!operatorHandler.isRunning())
					{
						refresh();
						return;
					}
					if (index == 4 || renderedSheet == null)
					{
						return;
					}
					boolean accepted = false;
					// drop it if should be discarded
					if (seekState == SeekState.IDLE)
					{
						boolean acceptSheet = false;
						// Slot indices of SHEET_COUNT or more mark an overlay, kept only if it
						// covers targetPage; the previous overlay is released first.
						if (index >= SHEET_COUNT)
						{
							if (renderedSheet.containsIndex(targetPage))
							{
								// overlay
								recycleOverlay();
								overlaySheet = renderedSheet;
								overlaySheet.image.runWhenReady(new Runnable()
								{
									@Override
									public void run()
									{
										// ignore if old overlay is already discarded
										if (renderedSheet != overlaySheet) { return; }
										updateScale();
									}
								}, LooperExecutor.current());
								acceptSheet = true;
							}
						}
						else
						{
							// The current slot accepts a sheet only if it contains targetPage.
							if (index == currentIndex)
							{
								if (renderedSheet.containsIndex(targetPage))
								{
									acceptSheet = postRenderedSheet(index, renderedSheet);
								}
							}
							else
							{ // aheads: always current+1 or last page of current-1
								// Neighbours must join the current sheet with no gap: if the
								// current sheet covers pages 10 to 11, the next slot accepts only
								// a sheet whose minIndex is 12 and the previous slot only one
								// whose maxIndex is 9. Without a current sheet, every neighbour is
								// rejected.
								RenderedSheet currentSheet = sheets[currentIndex];
								if (currentSheet != null)
								{
									if (index == wrapIndex(currentIndex + 1))
									{
										if (renderedSheet.minIndex == currentSheet.maxIndex + 1)
										{
											acceptSheet = postRenderedSheet(index, renderedSheet);
										}
									}
									else
									{ // current-1
										if (index == wrapIndex(currentIndex - 1))
										{
											if (renderedSheet.maxIndex == currentSheet.minIndex - 1)
											{
												acceptSheet = postRenderedSheet(index, renderedSheet);
											}
										}
									}
								}
							}
						}
						accepted = acceptSheet;
					}
					// Runs whether or not the sheet was kept, so a render is requested for
					// whatever slot is still missing or stale.
					checkSheets();
					// drop it
					if (!accepted)
					{
						// The bitmap is taken out of the rejected sheet and released on the
						// operator thread.
						releaseBitmap(renderedSheet.image.takeBitmap());
						return;
					}
					// ok it
					// update sheetTiler
					if (index == currentIndex)
					{
						if (renderedSheet.image.drawResult.method != ScalingMethod.PLAIN)
						{
							recycleOverlay();
						}
						sheetTiler.setEnabled(renderedSheet.image.drawResult.method == ScalingMethod.TILED);
						updateScale();
						sheetTiler.discardTiles(targetPage);
					}
					// Slot sheets and overlays are reported through different callbacks.
					if (index < SHEET_COUNT)
					{
						callback.onSheetRendered(renderedSheet);
					}
					else
					{
						callback.onSheetsReady();
					}
					break;
				}
				case 2:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_OUT_OF_MEMORY_ERROR)");
					Log.error();
					callback.onOutOfMemory();
					break;
				}
				case 1:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_LOW_RESOLUTION_MODE)");
					Log.error();
					((Float) msg.obj).floatValue();
					callback.onLowResolution();
					break;
				}
				case 4:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_BOOK_LOAD_ERROR)");
					Log.error();
					callback.onBookLoadError();
					break;
				}
				case 5:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_BOOK_SIZE_ERROR)");
					Log.error();
					break;
				}
				case 7:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_BOOK_PAGINATED)");
					Log.error();
					// The task result is the page progression direction, and null means pagination
					// failed; on failure seekState stays PAGINATING.
					final TaskBroker<?, PageProgressionDirection> task = (TaskBroker<?, PageProgressionDirection>) msg.obj;
					if (task != pendingTask) { break; }
					final PageProgressionDirection paginationResult;
					try
					{
						paginationResult = task.getUninterruptibly();
					}
					catch (ExecutionException e)
					{
						throw new AssertionError();
					}
					boolean paginateSucceeded = paginationResult != null;
					if (paginateSucceeded)
					{
						progressionDirection = paginationResult;
					}
					// Reported before the seek goes on, so the callback sees the pagination result
					// before any seek result.
					callback.onPaginated(paginateSucceeded);
					if (paginateSucceeded)
					{
						// With no reference to resolve, the seek ends at once on the first page.
						if (seekReference != null)
						{
							resolveReference(seekReference);
						}
						else
						{
							reset();
							callback.onSeekResult(pageNoManager.getFirstPageNo());
						}
					}
					break;
				}
				case 6:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_BOOK_PAGINATION_ERROR)");
					Log.error();
					callback.onPaginationError();
					break;
				}
				case 10:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REFERENCE_OBTAINED)");
					Log.error();
					// A null Index leads to paginate(null), so the seek ends on the first page
					// after pagination.
					TaskBroker<Integer, Index> task = (TaskBroker<Integer, Index>) msg.obj;
					if (task != pendingTask) { break; }
					Index index;
					try
					{
						index = task.getUninterruptibly();
					}
					catch (ExecutionException e)
					{
						throw new AssertionError(e);
					}
					paginate(index == null ? null : index.reference);
					break;
				}
				case 11:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REFERENCE_RESOLVED)");
					Log.error();
					TaskBroker<Serializable, Integer> task = (TaskBroker<Serializable, Integer>) msg.obj;
					if (task != pendingTask) { break; }
					final Integer pageIndex;
					try
					{
						pageIndex = task.getUninterruptibly();
					}
					catch (ExecutionException e)
					{
						throw new AssertionError(e);
					}
					// A page outside the book becomes Integer.MIN_VALUE: with pages 1 to 200, a
					// resolved page of 250 is reported as Integer.MIN_VALUE.
					int pageNo = pageIndex;
					if (pageNo < pageNoManager.getFirstPageNo() || pageNo > pageNoManager.getLastPageNo())
					{
						pageNo = Integer.MIN_VALUE;
					}
					// Returns to IDLE before the callback runs, so a seekTo call from inside
					// onSeekResult is accepted.
					reset();
					callback.onSeekResult(pageNo);
					break;
				}
				case 12:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_FINISHED)");
					Log.error();
					final SearchManager.Result searchResult = (SearchManager.Result) msg.obj;
					final int findCount = msg.arg1;
					if (searchResultReceiver != null)
					{
						searchResultReceiver.onResult(searchResult, findCount);
					}
					break;
				}
				case 13:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_END_SELECTION)");
					Log.error();
					final int pageNo = msg.arg1;
					final String selectedText = (String) msg.obj;
					callback.onTextSelected(selectedText);
					// Redraws the page whose selection ended, through invalidateRange.
					invalidateRange(pageNo, pageNo, true);
					break;
				}
				case 14:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SELECTION_CHANGED)");
					Log.error();
					final int pageNo = msg.arg1;
					final SelectionListener.SelectionState state = (SelectionListener.SelectionState) msg.obj;
					callback.onSelectionChanged(state);
					// Redraws the page whose selection changed.
					invalidateRange(pageNo, pageNo, true);
					break;
				}
				case 15:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_HIGHLIGHT_TAPPED)");
					Log.error();
					String id = (String) msg.obj;
					callback.onHighlightTapped(id);
					break;
				}
				case 16:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_HIGHLIGHT_ADDED)");
					Log.error();
					String id = (String) msg.obj;
					callback.onHighlightAdded(id);
					break;
				}
				case 17:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_HIGHLIGHT_REMOVED)");
					Log.error();
					String id = (String) msg.obj;
					callback.onHighlightRemoved(id);
					break;
				}
				case 18:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SHOW_CUSTOM_VIEW)");
					Log.error();
					final CustomViewListener.CustomViewContainer customViewContainer = (CustomViewListener.CustomViewContainer) msg.obj;
					callback.onShowCustomView(customViewContainer);
					break;
				}
				case 19:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_HIDE_CUSTOM_VIEW)");
					Log.error();
					callback.onHideCustomView();
					break;
				}
				case 22:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SINGLE_TAP)");
					Log.error();
					final BookContentMotionEvent event = (BookContentMotionEvent) msg.obj;
					callback.onUserEvent(event);
					break;
				}
				case 23:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_CONTENTMESSAGE)");
					Log.error();
					final ContentMessage contentMessage = (ContentMessage) msg.obj;
					callback.onContentMessage(contentMessage);
					break;
				}
				case 8:
				case 9:
				{
					new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_CONTENT_ADDED/MSG_CONTENT_CHANGED)");
					Log.error();
					final int minIndex = msg.arg1;
					final int maxIndex = msg.arg2;
					// Marks every slot overlapping the page range as stale and asks for a new
					// render.
					invalidateRange(minIndex, maxIndex, true);
					break;
				}
				case 24:
				{
					final int startPage = msg.arg1;
					final Uri contentURIList = (Uri) msg.obj;
					callback.onUriAdded(startPage, contentURIList);
					break;
				}
				case 25:
				{
					final int startPage = msg.arg1;
					final Uri contentURIList = (Uri) msg.obj;
					callback.onUriRemoved(startPage, contentURIList);
					break;
				}
				case 26:
				{
					final int minIndex = msg.arg1;
					final int maxIndex = msg.arg2;
					callback.onContentRangeChanged(minIndex, maxIndex);
					break;
				}
			}
		}

		// Replaces the slot's sheet, releasing the old bitmap, and returns true. When the image is
		// ready, invalidateRange marks every slot overlapping its pages, this slot included, as
		// pending and requests a render. The identity check skips this if the slot was refilled
		// meanwhile.
		private boolean postRenderedSheet(final int index, final RenderedSheet renderedSheet)
		{
			recycleSheet(index);
			sheets[index] = renderedSheet;
			renderedSheet.image.runWhenReady(new Runnable()
			{
				@Override
				public void run()
				{
					// ignore if old sheet is already discarded
					if (renderedSheet != sheets[index]) { return; }
					invalidateRange(renderedSheet.minIndex, renderedSheet.maxIndex, true);
				}
			}, LooperExecutor.current());
			return true;
		}
	};
	/**
	 * Tiles are only requested on top of a current sheet of GOOD quality; otherwise requestSheet
	 * returns null.
	 */
	public final ScaledSheetTiler sheetTiler = new ScaledSheetTiler(new ScaledSheetTiler.Callback()
	{
		@Override
		public ListenableFuture<RenderedSheet> requestSheet(float scale, Rect visibleArea)
		{
			final RenderedSheet currentSheet = getCurrentSheet();
			if (currentSheet == null || currentSheet.image.drawResult.quality != ImageQuality.GOOD)
			{
				return null;
			}
			// Clamps the area to the scaled page: a page of 600x800 at scale 2 spans 1200x1600, so
			// an area of (-50, 100, 1300, 900) becomes (0, 100, 1200, 900).
			final RectF clampedArea = new RectF(visibleArea);
			final float width = pageSize.width * scale;
			final float height = pageSize.height * scale;
			clampedArea.left = Math.max(0, clampedArea.left);
			clampedArea.top = Math.max(0, clampedArea.top);
			clampedArea.right = Math.min(width, clampedArea.right);
			clampedArea.bottom = Math.min(height, clampedArea.bottom);
			// The task is posted to the operator and returned as the future that the tiler waits
			// on.
			final ContentOperator.ScaledSheetRenderingTask task = new ContentOperator.ScaledSheetRenderingTask(scale, clampedArea);
			operatorHandler.postMessage(40, task);
			return task;
		}

		@Override
		public void onChanged()
		{
			callback.onSheetsReady();
		}
	});

	/**
	 * Returns every int from start to end, for example {3, 4, 5} for (3, 5). An end of start - 1
	 * gives an empty array, and a smaller end throws NegativeArraySizeException.
	 */
	public static int[] inclusiveRange(int start, int end)
	{
		int[] range = new int[end - start + 1];
		for (int i = 0; i < range.length; ++i)
		{
			range[i] = start + i;
		}
		return range;
	}

	/**
	 * Maps any int into 0..SHEET_COUNT-1 as a true modulo, since Java's % keeps the sign. For -1:
	 * ~(-1) = 0, so 3 - 1 - 0 = 2; for -2: ~(-2) = 1, giving 1; for -4: ~(-4) = 3, 3 % 3 = 0,
	 * giving 2; for 4: 4 % 3 = 1.
	 */
	static int wrapIndex(int index)
	{
		if (index >= 0)
		{
			return index % SHEET_COUNT;
		}
		return SHEET_COUNT - 1 - ~index % SHEET_COUNT; // maps negative indices into [0, SHEET_COUNT)
	}

	/**
	 * The context is only null-checked and not stored; callback is not checked. The operator gets
	 * messageHandler for its replies, and its thread starts before the constructor returns.
	 */
	public ContentOperatorProxy(Context context, Callback callback)
	{
		if (context == null) { throw new NullPointerException(); }
		this.callback = callback;
		ContentOperator operator = new ContentOperator(messageHandler);
		operatorHandler = new SuspendableHandler(operator, "ContentOperator");
		pageNoManager = operator.getPageNoManager();
		operatorHandler.start();
	}

	/**
	 * Drops all sheets and asks the operator, if it is running, to handle code 31.
	 */
	public final void refresh()
	{
		clearSheets();
		if (operatorHandler.isRunning())
		{
			operatorHandler.postMessage(31);
		}
	}

	/**
	 * Integer.MIN_VALUE is the "no page" value and is rejected before the bounds check.
	 */
	private boolean isInRange(int page)
	{
		if (page == Integer.MIN_VALUE) { return false; }
		int firstPage = pageNoManager.getFirstPageNo();
		int lastPage = pageNoManager.getLastPageNo();
		if (firstPage <= page && page <= lastPage) { return true; }
		return false;
	}

	/**
	 * Any earlier book-loading message still queued is removed, so only the latest book is sent.
	 * The sheets are cleared and a full seek starts from pagination.
	 */
	public final void open(Book book, Serializable reference)
	{
		this.book = book;
		operatorHandler.removeMessages(4);
		operatorHandler.postMessage(4, book);
		clearSheets();
		paginate(reference);
	}

	/**
	 * Clears all sheets first. A reference request already in flight is left to finish, a
	 * pagination or resolve is restarted from pagination with the same reference, and an idle
	 * proxy starts a new seek by requesting a reference.
	 */
	public final void continueSeek()
	{
		clearSheets();
		switch (seekState)
		{
			case REQUESTING_REFERENCE:
				return;
			case PAGINATING:
			case RESOLVING_REFERENCE:
				paginate(seekReference);
				return;
			case IDLE:
				requestReference();
		}
	}

	/**
	 * The new values are stored even when nothing changed; only a real change, compared with
	 * Objects.equal so null rectangles work, triggers updateScale and the tiler.
	 */
	public final void setScale(float scale, RectF visibleRect)
	{
		final float oldScale = this.scale;
		final RectF oldVisibleRect = this.visibleRect;
		this.scale = scale;
		this.visibleRect = visibleRect;
		if (scale == oldScale && Objects.equal(visibleRect, oldVisibleRect)) { return; }
		updateScale();
		sheetTiler.setScaleAndViewport(scale, visibleRect);
	}

	/**
	 * currentIndex is kept. invalidate(false) marks every slot stale without requesting, then
	 * checkSheets recycles slots with the wrong pages and requests one render.
	 */
	private boolean trySeekTo(int pageIndex)
	{
		if (!isInRange(pageIndex))
		{
			return false;
		}
		targetPage = pageIndex;
		operatorHandler.postMessage(1, pageIndex, 0);
		invalidate(false);
		checkSheets();
		sheetTiler.setCurrentIndex(pageIndex);
		return true;
	}

	/**
	 * During a reference request or pagination the seek is refused, because page numbers are not
	 * final yet.
	 */
	public final boolean seekTo(int pageIndex)
	{
		switch (seekState)
		{
			case REQUESTING_REFERENCE:
			case PAGINATING:
				return false;
			case RESOLVING_REFERENCE:
			case IDLE:
				cancelPending();
				return trySeekTo(pageIndex);
			default:
				throw new AssertionError();
		}
	}

	/** 
	 * @return null if there is no current sheet, false if the target page is out of range, otherwise true.
	 */
	public final Boolean moveByDirection(LogicalDirection direction, boolean doScroll)
	{
		final int localCurrentIndex = currentIndex;
		RenderedSheet currentSheet = sheets[localCurrentIndex];
		if (currentSheet == null)
		{
			return null;
		}
		int targetPage;
		int targetIndex;
		switch (direction)
		{
			case BACKWARD:
				targetPage = currentSheet.minIndex - 1;
				targetIndex = localCurrentIndex - 1;
				break;
			case FORWARD:
				targetPage = currentSheet.maxIndex + 1;
				targetIndex = localCurrentIndex + 1;
				break;
			default:
				throw new AssertionError();

		}
		if (!isInRange(targetPage))
		{
			return false;
		}
		targetIndex = wrapIndex(targetIndex);
		if (doScroll)
		{
			this.targetPage = targetPage;
			currentIndex = targetIndex;
			operatorHandler.postMessage(1, targetPage, 0);
			checkSheets();
			sheetTiler.setCurrentIndex(targetPage);
		}
		return true;
	}

	/**
	 * cancel(false) asks the task to stop without interrupting it.
	 */
	private void cancelPending()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(false);
			pendingTask = null;
		}
	}

	/**
	 * Starts the first seek step. The reply message carries the task itself, so case 10 can check
	 * it against pendingTask.
	 */
	private void requestReference()
	{
		cancelPending();
		seekState = SeekState.REQUESTING_REFERENCE;
		seekReference = null;
		pendingTask = new TaskBroker<Void, Index>(null);
		pendingTask.postMessageAsync(messageHandler.obtainMessage(10, pendingTask));
		operatorHandler.postMessage(18, pendingTask);
	}

	/**
	 * Each removeMessages drops a queued older copy, so the operator sees only the latest page
	 * size, advertisement manager and pagination task, in that order.
	 */
	public final void paginate(Serializable reference)
	{
		cancelPending();
		seekState = SeekState.PAGINATING;
		seekReference = reference;
		if (!adEnabled)
		{
			operatorHandler.removeMessages(12);
			operatorHandler.postMessage(12, null);
			return;
		}
		operatorHandler.removeMessages(5);
		operatorHandler.postMessage(5, pageSize);
		pendingTask = new TaskBroker<Serializable, PageProgressionDirection>(reference);
		pendingTask.postMessageAsync(messageHandler.obtainMessage(7, pendingTask));

		operatorHandler.removeMessages(52);
		operatorHandler.postMessage(52, advertisementManager);

		operatorHandler.removeMessages(12);
		operatorHandler.postMessage(12, pendingTask);
	}

	/**
	 * Asks the operator to turn the reference into a page index, answered in case 11.
	 */
	public final void resolveReference(Serializable reference)
	{
		cancelPending();
		seekState = SeekState.RESOLVING_REFERENCE;
		seekReference = reference;
		pendingTask = new TaskBroker<Serializable, Integer>(reference);
		pendingTask.postMessageAsync(messageHandler.obtainMessage(11, pendingTask));
		operatorHandler.postMessage(19, pendingTask);
	}

	/**
	 * Ends the seek; this is what lets sheets be accepted and renders requested again.
	 */
	final void reset()
	{
		cancelPending();
		seekState = SeekState.IDLE;
		seekReference = null;
		pendingTask = null;
	}

	/**
	 * True only when the current slot holds targetPage and, if it is filled, both neighbours hold
	 * the adjacent pages, with no slot stale. Example: current covers 10 to 11, so the next slot
	 * must contain 12 and the previous slot 9. When not ready, one render is requested.
	 */
	final boolean checkSheets()
	{

		int targetPage = this.targetPage;
		int currentIndex = this.currentIndex;
		boolean ready = isSheetReady(currentIndex, targetPage);
		RenderedSheet currentSheet = sheets[currentIndex];
		if (currentSheet != null)
		{
			ready &= isSheetReady(currentIndex + 1, currentSheet.maxIndex + 1);
			ready &= isSheetReady(currentIndex - 1, currentSheet.minIndex - 1);
		}
		if (!ready)
		{
			requestRender();
		}
		return ready;
	}

	/**
	 * A slot holding the wrong pages is emptied and its bitmap released, so requestRender will
	 * fill it again.
	 */
	private boolean isSheetReady(int index, int expectedIndex)
	{
		final int wrappedIndex = wrapIndex(index);
		final RenderedSheet sheet = sheets[wrappedIndex];
		if (sheet == null || !sheet.containsIndex(expectedIndex))
		{
			recycleSheet(wrappedIndex);
			return false;
		}
		return !sheetPending[wrappedIndex];
	}

	/**
	 * The full int range overlaps every sheet, so every slot is marked stale.
	 */
	public final void invalidate(boolean doRequest)
	{
		invalidateRange(Integer.MIN_VALUE, Integer.MAX_VALUE, doRequest);
	}

	/**
	 * Marks slots that are empty or whose pages overlap the range: a sheet of 10 to 11 overlaps a
	 * range of 11 to 20 but not 12 to 20.
	 */
	final void invalidateRange(int minIndex, int maxIndex, boolean doRequest)
	{
		boolean invalidate = false;
		for (int i = 0; i < SHEET_COUNT; i++)
		{
			RenderedSheet sheet = sheets[i];
			if (sheet == null || sheet.minIndex <= maxIndex && sheet.maxIndex >= minIndex)
			{
				sheetPending[i] = true;
				invalidate = true;
			}
		}
		if (doRequest && invalidate)
		{
			requestRender();
		}
	}

	/**
	 * Empties the slot and hands its bitmap to the caller.
	 */
	private Bitmap detachBitmap(int index)
	{
		final RenderedSheet sheet = sheets[index];
		if (sheet == null)
		{
			return null;
		}
		Bitmap bitmap = sheet.image.takeBitmap();
		sheets[index] = null;
		return bitmap;
	}

	final void recycleSheet(int index)
	{
		releaseBitmap(detachBitmap(index));
	}

	private Bitmap detachOverlayBitmap()
	{
		if (overlaySheet == null)
		{
			return null;
		}
		Bitmap bitmap = overlaySheet.image.takeBitmap();
		overlaySheet = null;
		return bitmap;
	}

	final void recycleOverlay()
	{
		releaseBitmap(detachOverlayBitmap());
	}

	/**
	 * Empties all three slots, the overlay and the tiler, releasing every bitmap.
	 */
	private void clearSheets()
	{
		for (int i = 0; i < sheets.length; i++)
		{
			recycleSheet(i);
		}
		recycleOverlay();
		sheetTiler.clear();
	}

	/**
	 * Sends at most one render request, and only while the operator queue is empty and no seek
	 * runs. The current slot comes first, then the next and the previous, each sent as page and
	 * slot index. The next request follows from checkSheets when a sheet arrives.
	 */
	private void requestRender()
	{
		if (operatorHandler.hasMessages()) { return; }
		if (seekState != SeekState.IDLE) { return; }

		int localCurrentIndex = currentIndex;
		RenderedSheet currentSheet = sheets[localCurrentIndex];
		if (currentSheet == null || sheetPending[localCurrentIndex])
		{
			sheetPending[localCurrentIndex] = false;
			operatorHandler.postMessage(2, targetPage, localCurrentIndex);
			return;
		}
		RenderedSheet nextSheet = sheets[wrapIndex(localCurrentIndex + 1)];
		if (nextSheet == null || sheetPending[wrapIndex(localCurrentIndex + 1)])
		{
			int nextIndex = wrapIndex(localCurrentIndex + 1);
			sheetPending[nextIndex] = false;
			operatorHandler.postMessage(2, currentSheet.maxIndex + 1, nextIndex);
			return;
		}
		RenderedSheet previousSheet = sheets[wrapIndex(localCurrentIndex - 1)];
		if (previousSheet == null || sheetPending[wrapIndex(localCurrentIndex - 1)])
		{
			int prevIndex = wrapIndex(localCurrentIndex - 1);
			sheetPending[prevIndex] = false;
			operatorHandler.postMessage(2, currentSheet.minIndex - 1, prevIndex);
		}
	}

	final void updateScale()
	{
		// Older scale requests still queued are removed even when nothing new is sent.
		operatorHandler.removeMessages(3);
		if (seekState != SeekState.IDLE) { return; }
		if (visibleRect == null) { return; }
		final RenderedSheet sheet = getCurrentSheet();
		if (sheet == null) { return; }
		if (sheet.image.drawResult.method != ScalingMethod.PLAIN) { return; }
		Message message = Message.obtain();
		message.what = 3;
		// The message holds the same RectF object; setScale replaces the reference and does not
		// change it.
		message.obj = visibleRect; // sharing the instance
		message.getData().putFloat("scale", scale);
		operatorHandler.sendMessage(message);
	}

	/**
	 * True while any slot is empty.
	 */
	public final boolean hasFreeSlot()
	{
		for (int i = 0; i < SHEET_COUNT; i++)
		{
			if (sheets[i] == null) { return true; }
		}
		return false;
	}

	public final RenderedSheet getPrevSheet()
	{
		return sheets[wrapIndex(currentIndex - 1)];
	}

	public final RenderedSheet getCurrentSheet()
	{
		return sheets[currentIndex];
	}

	public final RenderedSheet getNextSheet()
	{
		return sheets[wrapIndex(currentIndex + 1)];
	}

	/**
	 * Allocates a page-sized bitmap, handing over the overlay sheet's bitmap.
	 */
	public final Bitmap allocateBitmap()
	{
		Bitmap recycled = detachOverlayBitmap();
		try
		{
			return BitmapAllocator.recycleAndAllocate(pageSize, recycled);
		}
		catch (OutOfMemoryError error)
		{
			// Allocation failed; use previous if still available
			if (recycled == null || recycled.isRecycled())
			{
				return null;
			}
			return recycled;
		}
	}

	/**
	 * release bitmap by the operator thread
	 */
	public final void releaseBitmap(Bitmap bitmap)
	{
		if (bitmap == null || bitmap.isRecycled()) { return; }
		operatorHandler.postMessage(30, bitmap);
	}

	/**
	 * Posts code 17 to the operator without changing any sheet here.
	 */
	public final void flush()
	{
		operatorHandler.postMessage(17);
	}

	/**
	 * Passes the scroll state straight to the operator.
	 */
	public final void notifyScrollState(PageView.ScrollState state)
	{
		operatorHandler.postMessage(48, state);
	}
}
