/*
 * Keeps two lists of sheets for a comic view, the displayed list and a prefetch list, and renders
 * them one at a time on a single background thread through a pluggable renderer. Callers replace
 * the lists with setSheets2 and setRenderingSheets and mark page ranges stale with
 * invalidateSheetsInRange. Each of these wakes the thread. The thread renders the focused sheet
 * first, then sheets with no result, then displayed sheets below GOOD quality. It renders outside
 * the lock and posts onSheetRendered to the handler. The singleton's monitor guards the lists,
 * their entries and a reference-counted table that keeps Sheet states acquired until their last
 * unlock.
 */
package com.talbeza.android.nfbookreader.rendering;

import android.os.Handler;

import com.talbeza.android.nfbookreader.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ComicRenderedSheets {
    private final String logTag = getClass().getSimpleName();
    /**
     * The only worker; it is started in the constructor and woken after every list change or
     * invalidation that clears something.
     */
    private final ComicRendererThread rendererThread = new ComicRendererThread();
    
    /**
     * One list entry: a Sheet, its latest render result and a generation number. setSheets2 reuses
     * entries from the prefetch list by first page number, so the same entry object can be in both
     * lists.
     */
    public class ComicRenderedSheet {
        public Sheet sheet;
        /**
         * Set to true when there is no result or its quality is not GOOD, and also on
         * invalidation.
         */
        public boolean needsRender;
        RenderedSheet renderedSheet = null;
        /**
         * Bumped on each invalidation. The worker stores its result only if this value is
         * unchanged since the render started, so a render begun before invalidateSheetsInRange is
         * thrown away.
         */
        int generation = 0;
    }
    
    public interface ComicRenderer {
        /**
         * Renders the sheet whose first page is pageNo. It is called on the worker thread without
         * the singleton's monitor held, and the second argument receives the worker's draft flag.
         */
        public RenderedSheet renderSheet2(int pageNo, boolean isCache);
    }

    public interface Listener {
        public void onSheetRendered();
    }
    
    public Listener listener;
    /**
     * Thread that onSheetRendered runs on; when this or listener is null, no notice is posted.
     */
    Handler handler;
    /**
     * Read once into a local on each loop iteration, so one renderer serves the whole iteration;
     * null ends the loop until the next wake-up.
     */
    volatile ComicRenderer renderer;
    private ComicRenderedSheet[] renderedSheets; //描画された通常のシート
    private ComicRenderedSheet[] renderingSheets; //描画中のシート
    /**
     * Time of, and gap between, the last two setRenderingSheets calls that changed the prefetch
     * list, in milliseconds. A gap over 500 makes the worker drop the focus page and render at
     * full quality.
     */
    private long lastSetTime = 0;
    private long setInterval = 0;
    
    /**
     * Eager singleton; its monitor guards both lists, their entries and the lock table.
     */
    private static ComicRenderedSheets sInstance = new ComicRenderedSheets();
    public static ComicRenderedSheets getInstance() {
        return sInstance;
    }
    private ComicRenderedSheets() {
        rendererThread.start();
        // notify reaches only a thread already inside wait(). If the thread has not reached wait()
        // yet, the request is recorded and the first pass starts when the thread gets there.
        rendererThread.wakeUp();
    }
    //PageViewのターゲットページを教えるためのもの
    private AtomicInteger focusPageNo = new AtomicInteger( Integer.MIN_VALUE );
    /**
     * Integer.MIN_VALUE in focusPageNo means no focus. With isRequestRender, lastSetTime is moved
     * back one second, so the next changing setRenderingSheets call measures a gap of at least
     * 1000 ms, above the 500 ms limit, and the worker then clears the focus and renders non-draft.
     */
    final public void setFocusPageNo(int pageNo, boolean isRequestRender) {
        focusPageNo.set(pageNo);
        if (isRequestRender) {
        	lastSetTime = System.currentTimeMillis() - 1000;
        }
    }
    
    /**
     * Reference count for one Sheet's acquired state. release returns true once the count reaches
     * zero and the state has been released.
     */
    class LockedSheet {
        Sheet sheet;
        Sheet.State state;
        int lockCount;
        
        public LockedSheet(Sheet sheet) {
            this.sheet = sheet;
            state = sheet.acquireState();
            lockCount = 1;
        }
        
        public final boolean release() {
            lockCount--;
            if (lockCount == 0) {
                state.release();
                return true;
            } else {
                return false;
            }
        }
    }
    private ArrayList<LockedSheet> lockedSheets = new ArrayList<LockedSheet>();
    
    /**
     * Locking the same Sheet object again, matched by identity, returns the same State and adds
     * one to its count instead of acquiring a second state.
     */
    public final Sheet.State lockSheet(Sheet sheet) {
        synchronized(sInstance) {
            //ロックが既にあるなら。
            for (LockedSheet lockedSheet : lockedSheets) {
                if (lockedSheet.sheet == sheet) {
                    lockedSheet.lockCount++;
                    return lockedSheet.state;
                }
            }
            //なければ新しくロック
            LockedSheet lockedSheet = new LockedSheet(sheet);
            lockedSheets.add(lockedSheet);
            return lockedSheet.state;
        }
    }
    
    /**
     * Looks the entry up by State identity, and a State not in the table is ignored. The loop
     * breaks right after remove, which keeps the for-each iterator from throwing
     * ConcurrentModificationException.
     */
    public final void unlockSheet(Sheet.State state) {
        synchronized(sInstance) {
            for (LockedSheet lockedSheet : lockedSheets) {
                if (lockedSheet.state == state) {
                    if (lockedSheet.release()) {
                        lockedSheets.remove(lockedSheet);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Replaces the displayed list and returns whether it changed. sheets must be null or
     * non-empty, since sheets[0] is read. A change is judged only by first page number and length:
     * if the current list starts at page 4 with 3 sheets and the new one has the same start and
     * length, the method returns false even if the middle sheets differ.
     */
    public final boolean setSheets2(Sheet[] sheets) {
        new StringBuilder().append(logTag).append("::setSheets(").append(sheets).append(")");
        Log.error();

        synchronized(sInstance) {     
            // After both lists are cleared here, the check below compares -1 with 0, so passing
            // null always counts as a change.
            if (sheets == null) {
                renderedSheets = null;
                renderingSheets = null;
            }

            int newCount = 0;
            int newTopNo = -1;
            if (sheets != null) {
                newTopNo = sheets[0].getFirstPage();
                newCount = sheets.length;
            }
            int currentTopNo = 0;
            int currentCount = 0;
            if (renderedSheets != null) {
                currentTopNo = renderedSheets[0].sheet.getFirstPage();
                currentCount = renderedSheets.length;
            }
            if (newTopNo == currentTopNo && newCount == currentCount) return false; // 内容に変化なし
            if (sheets != null) {
                // Entries are matched by first page number, first in the old displayed list and
                // then in the prefetch list. Results already rendered carry over, and only
                // unmatched sheets get fresh entries. A reused entry keeps its own Sheet object.
                ComicRenderedSheet[] oldList = renderedSheets;
                renderedSheets = new ComicRenderedSheet[sheets.length];
                int i = 0;
                for (Sheet sheet: sheets) {
                    renderedSheets[i] = findSheetByPageNo(oldList, sheet.getFirstPage());//前にあったか
                    if ( renderedSheets[i] == null) {
                        renderedSheets[i] = findSheetByPageNo(renderingSheets, sheet.getFirstPage());//描画中にあったか
                    }
                    if ( renderedSheets[i] == null) {
                        renderedSheets[i] = new ComicRenderedSheet();//本当に新しいもの
                        renderedSheets[i].sheet = sheet;
                    }
                    renderedSheets[i].needsRender = ( renderedSheets[i].renderedSheet == null ) ||
                            ( !renderedSheets[i].renderedSheet.image.drawResult.quality.equals(ImageQuality.GOOD) );//描画するか否か
                    ++i;
                }
            }
        }
        rendererThread.wakeUp();
        return true;
    }

    
    /**
     * Only sheets lying wholly inside [min, max] are cleared. With min 3 and max 6, a sheet of
     * pages 4–5 matches and one of pages 6–7 does not. An entry in both lists has its generation
     * bumped twice, which changes nothing because only equality is checked.
     */
    final public void invalidateSheetsInRange(int min, int max) {
        new StringBuilder().append(logTag).append("::invalidateSheetWithPageNo(").append(min).append(", ").append(max).append(")");
        Log.error();
        boolean isRequestRedraw = false;
        synchronized(sInstance) {
            if (renderedSheets != null) {
                for ( ComicRenderedSheet sheet : renderedSheets) {
                    if (sheet.sheet.getFirstPage() >= min && sheet.sheet.getLastPage() <= max) {
                        new StringBuilder().append(logTag).append("::invalidateSheetWithPageNo(").append(min).append(")");
                        Log.error();
                        sheet.needsRender = true;
                        sheet.renderedSheet = null;
                        sheet.generation++;
                        isRequestRedraw = true;
                    }
                }
            }
            if (renderingSheets != null) {
                for ( ComicRenderedSheet sheet : renderingSheets) {
                    if (sheet.sheet.getFirstPage() >= min && sheet.sheet.getLastPage() <= max) {
                        new StringBuilder().append(logTag).append("::invalidateSheetWithPageNo(").append(min).append(")");
                        Log.error();
                        sheet.needsRender = true;
                        sheet.renderedSheet = null;
                        sheet.generation++;
                        isRequestRedraw = true;
                    }
                }
            }
        }
        // The worker is woken only when at least one entry was cleared.
        if (isRequestRedraw) {
            rendererThread.wakeUp();
        }
    }

   
    //---------------------------------------------------
    //Utilities
    //
    //---------------------------------------------------
    private static ComicRenderedSheet findSheetByPageNo(ComicRenderedSheet[] list, int pageNo) {
        ComicRenderedSheet ret = null;
        if ( list == null) return ret;
        for (ComicRenderedSheet sheet : list) {
            if (sheet != null && sheet.sheet != null && sheet.sheet.getFirstPage() == pageNo)  {
                ret = sheet;
                break;
            }
        }
        return ret;
    }
    /**
     * Returns the displayed list's results in list order, with null where a sheet has no result
     * yet, or returns null when there is no displayed list.
     */
    final public RenderedSheet[] getRenderedSheets() {
        ArrayList<RenderedSheet> list2 = new ArrayList<RenderedSheet>();
        if (renderedSheets == null) {
            return null;
        } else {
            for ( ComicRenderedSheet cSheet: renderedSheets) {
                if ( cSheet == null) {
                    list2.add(null);
                } else {
                    list2.add(cSheet.renderedSheet);
                }
            }
            return list2.toArray(new RenderedSheet[]{});
        }
    }

    //---------------------------------------------------
    //Renderer Thread Utilities
    //---------------------------------------------------
    public class ComicRendererThread extends Thread {
        
        @Override
        public void run() {
            new StringBuilder().append(logTag).append("::ComicRendererThread:start()");
            Log.error();

            // Each wake-up drains all pending work before the thread waits again.
            while (true) {
                waitForRequest();
                renderPendingSheets();
            }
        }

        /**
         * Records a wake-up that arrives while the thread is not inside wait(), so it is not lost.
         * Both methods use the thread object's monitor, not the singleton's.
         */
        private boolean wakeUpPending = false;

        /**
         * An interrupt or a spurious return also ends the wait; the next pass then finds nothing
         * and returns here if there is no work.
         */
        private synchronized void waitForRequest() {
            try {
                System.gc();
                if (!wakeUpPending) {
                    wait();
                }
            } catch (InterruptedException e) {
            }
            wakeUpPending = false;
        } 

        private synchronized void wakeUp() {
            wakeUpPending = true;
            notify();
        }

        /**
         * Renders one sheet per iteration until the renderer is null or no sheet needs work. The
         * order is the focused sheet unless it is already GOOD (non-draft), then any entry with no
         * result (draft), then any displayed entry below GOOD (non-draft).
         */
        private void renderPendingSheets() {
            while (true) {
                RenderedSheet renderedSheet;
                ComicRenderer currentRenderer = renderer;
                if (currentRenderer == null) break;

                //フォーカスシート以外はdraftで描画
                boolean isDraft = true;

                ComicRenderedSheet sheet = findFocusedSheet();
                if (sheet == null) {
                    sheet = findSheetToRender(true);//フォーカスシートが決まっていないなら。
                } else {
                    Log.error();
                    isDraft = false;
                }

                if ( sheet == null) {
                    //全て描画された状態なら品質がGOODでないものを探す
                    sheet = findSheetToRender(false);
                    isDraft = false;
                }
                if ( sheet == null) {
                    break; // なにもやることがない
                }

                //設定間隔が0.5秒を超えたらフォーカスを解除
                if ( setInterval > 500 ) {
                    focusPageNo.set(Integer.MIN_VALUE);
                    isDraft = false;
                }
                // The generation is read under the lock before rendering. If an invalidation bumps
                // it meanwhile, the result is dropped and the entry, still without a result, is
                // picked again on a later iteration.
                int generation;
                synchronized(sInstance) {
                    generation = sheet.generation;
                }
                // Runs outside the lock, so the lists may change meanwhile. The result is stored
                // on this entry even if the entry has since left both lists, but not if the entry
                // was invalidated meanwhile.
                renderedSheet = currentRenderer.renderSheet2(sheet.sheet.getFirstPage(), isDraft);
                synchronized(sInstance) {
                    if (sheet.generation == generation) {
                        sheet.renderedSheet = renderedSheet;
                    }
                }
                new StringBuilder().append(logTag).append("::doRenderer():mRenderedSheet = " +  renderedSheet);
                Log.error();

                // The listener is checked again inside the posted task because it can be cleared
                // between posting and running.
                if (handler != null && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSheetRendered();
                            }
                        }
                    });
                }
            }

        }
    }
    
    /**
     * Searches only the displayed list for the sheet whose page range holds the focus page.
     * Returns null when no focus is set, when no sheet covers the page, or when that sheet already
     * has a GOOD image, so the worker falls back to the other searches.
     */
    private ComicRenderedSheet findFocusedSheet() {
        int focusPage = focusPageNo.get();
        if (focusPage == Integer.MIN_VALUE) return null;
        synchronized(sInstance) {
            if (renderedSheets == null) return null;
            for (ComicRenderedSheet sheet : renderedSheets) {
                if (focusPage >= sheet.sheet.getFirstPage() && focusPage <= sheet.sheet.getLastPage()) {
                    if (sheet.renderedSheet != null && sheet.renderedSheet.image != null && sheet.renderedSheet.image.drawResult.quality.equals(ImageQuality.GOOD)) 
                        return null;
                    return sheet;
                }
            }
            return null;
        }
    }
    
       /**
        * With isFirst, returns the first entry without any result, searching the displayed list
        * and then the prefetch list. Without it, returns the first displayed entry that has no
        * result, no image or a quality other than GOOD, and never looks at the prefetch list.
        */
       private ComicRenderedSheet findSheetToRender(boolean isFirst) {
        synchronized(sInstance) {
            if (renderedSheets == null) return null;
            for (ComicRenderedSheet sheet : renderedSheets) {
                if ( isFirst ) {
                    if ( sheet.renderedSheet != null ) continue;
                } else {
                    if ((sheet.renderedSheet == null) || (sheet.renderedSheet.image == null)) return sheet;
                    if (sheet.renderedSheet.image.drawResult.quality.equals(ImageQuality.GOOD)) continue;
                }
                return sheet;
            }
            if ( !isFirst ) {
                return null;
            }
            if ( renderingSheets != null ) {
                for (ComicRenderedSheet sheet : renderingSheets) {
                    if (sheet.renderedSheet == null) return sheet;
                }
            }
            return null;
        }
    }
    
    
    
    /**
     * Replaces the prefetch list using the same change test as setSheets2, except that a null list
     * counts as first page 0, so null replacing null returns false. On a change it records the
     * time since the previous change for the focus rule.
     */
    public final boolean setRenderingSheets(Sheet[] sheets) {
        new StringBuilder().append(logTag).append("::setRenderingSheet(").append(sheets).append(")");
        Log.error();
        synchronized(sInstance) {
            int newTopNo = 0;
            int newCount = 0;
            if (sheets != null) {
                newTopNo = sheets[0].getFirstPage();
                newCount = sheets.length;
            }
            int currentCount = 0;
            int currentTopNo = 0;
            if (renderingSheets != null) {
                currentTopNo = renderingSheets[0].sheet.getFirstPage();
                currentCount = renderingSheets.length;
            }
            if ((newTopNo == currentTopNo) && (newCount == currentCount)) {
                return false;
            }
            //前回の設定からの間隔を記録
            long now = System.currentTimeMillis();
            // Math.abs keeps the gap non-negative even if the clock moved backwards.
            setInterval = Math.abs(now - lastSetTime);
            lastSetTime = now;
            
            if (sheets != null) {
                ComicRenderedSheet[] oldList = renderingSheets;
                renderingSheets = new ComicRenderedSheet[sheets.length];
                int i = 0;
                for (Sheet sheet: sheets) {
                    renderingSheets[i] = findSheetByPageNo(oldList, sheet.getFirstPage());//前にあったか
                    if ( renderingSheets[i] == null) {
                        renderingSheets[i] =  findSheetByPageNo(renderingSheets, sheet.getFirstPage());//描画中にあったか
                    }
                    if ( renderingSheets[i] == null) {
                        renderingSheets[i] = new ComicRenderedSheet();//本当に新しいもの
                        renderingSheets[i].sheet = sheet;
                    }
                    renderingSheets[i].needsRender = ( renderingSheets[i].renderedSheet == null ) ||
                            ( !renderingSheets[i].renderedSheet.image.drawResult.quality.equals(ImageQuality.GOOD) );//描画するか否か
                    ++i;
                }
            } else {
                renderingSheets = null;
            }
        }
        rendererThread.wakeUp();
        return true;
    }

    /**
     * Blocks the caller, polling every 500 ms, until every lockSheet call has been matched by
     * unlockSheet. Interrupts do not end the wait.
     */
    public final void waitForLockedSheets() {
        //ロックされたシートが全て解放されるまで待つ
        int i = 0;
        while ( hasLockedSheets() ) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            ++i;
        }
        new StringBuilder().append("ComicRenderedSheet::onDestroy() loop: ").append(i);
        Log.error();
    }

    private boolean hasLockedSheets() {
        synchronized(sInstance) {
            return !lockedSheets.isEmpty();
        }
    }

}
