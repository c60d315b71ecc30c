/*
 * Runnable that, when run, passes one page change from fromPage to toPage to the stored listener;
 * run itself uses only the listener and the two page numbers.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

public class PageChangedRunnable implements Runnable 
{
	final RecyclerViewPager pager;
	final RecyclerViewPager.OnPageChangedListener listener;
	final int fromPage;
	final int toPage;
 
    public void run()  {
        listener.onPageChanged(fromPage, toPage);
        
    }

	public PageChangedRunnable(RecyclerViewPager aPager, RecyclerViewPager.OnPageChangedListener aListener, int from, int to)
	{
		pager = aPager;
		listener = aListener;
		fromPage = from;
		toPage = to;
	}
}
