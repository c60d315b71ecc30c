/*
 * Opens a PDF with the Foxit library on its own thread and renders its first page into bitmaps.
 * The constructor loads the native library and registers a lazy task. When that task runs, it
 * measures the file by reading it through, copies it into a MemoryFile, opens the document and
 * loads the first page, then returns a page rectangle 10800 units wide. A BitmapRenderingTask
 * reads that result, scales it and renders a requested area. The document and page fields are
 * shared by these tasks and by release, which cancels the future and frees both fields on the
 * Foxit thread.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;
import android.os.MemoryFile;

import com.talbeza.android.foxit.DIBitmap;
import com.talbeza.android.foxit.Document;
import com.talbeza.android.foxit.FileAccessException;
import com.talbeza.android.foxit.Foxit;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.foxit.Page;
import com.talbeza.android.nfbookreader.FoxitThread;
import com.talbeza.android.nfbookreader.Log;
import com.talbeza.android.nfbookreader.MemoryFileOutputStream;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

final class FoxitProxy
{

    /**
     * Supplies the PDF bytes; openStream is called twice per load, once to measure and once to
     * copy, so each call has to return a new stream positioned at the start.
     */
    public interface PdfFile {
        InputStream openStream() throws IOException;
    }

    static final class BitmapRenderingController
    {

        FoxitBitmapRendering renderer;

        /**
         * Disposes the current renderer; clearing the field makes a second call do nothing.
         */
        public final void release()
        {
            if (renderer != null)
            {
                renderer.dispose();
                renderer = null;
            }
        }

        /**
         * Tests whether two floats agree to about one part in a million; 1000 / 1000.0005 gives
         * about 0.9999995, which is in range, while 1000 / 1002 is not. A zero denominator gives
         * infinity or NaN, both of which fail.
         */
        static boolean isNearlyOne(float numerator, float denominator)
        {
            double ratio = numerator / denominator;
            return 0.999998999999999958D <= ratio && ratio <= 1.000001D;
        }

        private BitmapRenderingController()
        {
        }

    }


    final class BitmapRenderingTask
        implements FoxitThread.FoxitTask
    {

        public final Rect bounds;
        public final float scale;
        /**
         * Volatile so a cancel set from another thread is seen on the Foxit thread; it is checked
         * only before the bitmap is allocated.
         */
        volatile boolean cancelled = false;

        /**
         * Returns null if cancelled before starting, if the page-size future was cancelled, or if
         * memory runs out; otherwise the caller owns the returned bitmap. Any other throwable
         * releases the bitmap and is rethrown.
         */
        private DIBitmap render()
            throws FoxitException
        {
            if (cancelled)
            {
                return null;
            }
            Foxit.setHalftoneLimit();
            // The bitmap covers only the requested area, not the whole page.
            DIBitmap bitmap = Foxit.createBitmap(bounds.width(), bounds.height());
            try
            {
                try
                {
                    bitmap.fillWhite();
                    // Scale the page rectangle and move it so that the requested area starts at the bitmap origin.
                    Rect rect = new Rect(FoxitThread.getResult(pageSizeFuture));
                    // Example: with scale 0.1, a page of 0,0,10800,14000 becomes 0,0,1080,1400;
                    // with bounds starting at (0,700), the offset makes it 0,-700,1080,700, so the
                    // bitmap shows the lower half. The casts truncate toward zero.
                    rect.left = (int)((float)rect.left * scale);
                    rect.top = (int)((float)rect.top * scale);
                    rect.right = (int)((float)rect.right * scale);
                    rect.bottom = (int)((float)rect.bottom * scale);
                    rect.offset(-bounds.left, -bounds.top);
                    page.startRender(bitmap, rect);
                    return bitmap;
                }
                catch (CancellationException e)
                {
                    // Cancelled: release the bitmap and return null.
                }
                catch (OutOfMemoryError e)
                {
                    // Out of memory is only logged and falls through to release the bitmap and
                    // return null, instead of propagating.
                    Log.debug();
                }
            }
            catch (Throwable e)
            {
                bitmap.release();
                throw e;
            }
            // Reached only from the two handled catches, so a failed render does not leak its
            // bitmap.
            bitmap.release();
            return null;
        }

        @Override
        public final Object perform()
            throws FoxitException
        {
            return render();
        }

        public BitmapRenderingTask(Rect bounds, float scale)
        {
            this.bounds = bounds;
            this.scale = scale;
        }
    }


    private final PdfFile pdfFile;
    /**
     * Page rectangle in units 10800 wide, computed by the task registered in the constructor;
     * release cancels it.
     */
    final ListenableFuture<Rect> pageSizeFuture;
    /**
     * Document and page are set and cleared inside Foxit thread tasks; finalize reads them to
     * decide whether release is still needed.
     */
    private Document document;
    private Page page;
    /**
     * -1 means not yet measured; otherwise it is the byte count, capped at Integer.MAX_VALUE.
     */
    private int fileSize;
    final BitmapRenderingController bitmapRenderingController;

    /**
     * Sizes the MemoryFile from fileSize, so the file has to be measured first. On an IO failure
     * the MemoryFile is closed and the error is rethrown as FileAccessException.
     */
    private MemoryFile copyToMemoryFile()
        throws FoxitException, OutOfMemoryError
    {
        try
        {
            final MemoryFile memoryFile = new MemoryFile(null, fileSize);
            try (InputStream in = pdfFile.openStream(); OutputStream out = new MemoryFileOutputStream(memoryFile)) {
                ByteStreams.copy(in, out);
            } catch (IOException e) {
                memoryFile.close();
                throw e;
            }
            return memoryFile;
        }
        catch (IOException e)
        {
            throw new FileAccessException(e);
        }
    }

    @Override
    protected final void finalize()
        throws Throwable
    {
        // If page or document is still set when the object is collected, the native resources have
        // not been freed, so release is scheduled from here.
        if (page != null || document != null)
        {
            Log.verbose();
            release();
        }
        super.finalize();
    }

    /**
     * Cancels pending page-size work without interrupting it and disposes any renderer on the
     * caller's thread. The page and then the document are freed on the Foxit thread; the page goes
     * first because it was loaded from the document.
     */
    public final void release()
    {
        pageSizeFuture.cancel(false);
        bitmapRenderingController.release();
        FoxitThread.execute(new Runnable() {

            @Override
            public final void run()
            {
                try
                {
                    if (page != null)
                    {
                        page.release();
                        page = null;
                    }
                    if (document != null)
                    {
                        document.release();
                        document = null;
                    }
                    return;
                }
                catch (FoxitException e)
                {
                    // The error is only logged; if page.release throws, the document is not
                    // released and both fields keep their values.
                    Log.debug();
                }
            }

        });
    }

    public FoxitProxy(PdfFile file, String libraryName)
    {
        fileSize = -1;
        bitmapRenderingController = new BitmapRenderingController();
        // The file is checked for null before the native library is loaded and the task is
        // registered.
        pdfFile = Preconditions.checkNotNull(file);
        Foxit.loadLibrary(libraryName);
        pageSizeFuture = FoxitThread.submitLazy(new FoxitThread.FoxitTask() {

            @Override
            public final Object perform()
                throws FoxitException
            {
                // Each step is skipped once its result exists, so a rerun after a partial failure
                // resumes where it stopped.
                if (page == null)
                {
                    if (fileSize < 0)
                    {
                        try (InputStream in = pdfFile.openStream())
                        {
                            // ByteStreams.exhaust reads and discards the whole stream and returns
                            // its length; files over 2^31-1 bytes are capped.
                            fileSize = (int)Math.min(0x7fffffffL, ByteStreams.exhaust(in));
                        }
                        catch (IOException e)
                        {
                            throw new FileAccessException(e);
                        }
                    }
                    if (document == null)
                    {
                        MemoryFile memoryFile = copyToMemoryFile();
                        try
                        {
                            document = Foxit.openDocument(memoryFile);
                        }
                        finally
                        {
                            // A null document here means openDocument threw, so the MemoryFile is
                            // closed; on success it is left open for the document.
                            if (document == null)
                            {
                                memoryFile.close();
                            }
                        }
                    }
                    page = document.loadFirstPage();
                }
                // Page rectangle at a fixed width of 10800, height from the page's aspect ratio.
                int height = Math.round(page.getAspectRatio() * 10800F);
                // Example: an aspect ratio of 1.3 gives round(14040.0) = 14040, so the rectangle
                // is 0,0,10800,14040.
                return new Rect(0, 0, 10800, height);
            }

        });
    }
}
