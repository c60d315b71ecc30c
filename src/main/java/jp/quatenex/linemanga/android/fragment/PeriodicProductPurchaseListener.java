/*
 * Receives purchase outcomes from PeriodicBookPurchaseManager on behalf of the episode list
 * fragment. After a successful purchase or a free read it flags the fragment for reload on its
 * next onStart. It then posts, 200 ms later on the calling thread's Handler, the opening of the
 * book, either through the host activity's listener or directly. Failures change nothing.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Handler;

import jp.quatenex.linemanga.android.utils.PeriodicBookPurchaseManager;

class PeriodicProductPurchaseListener implements PeriodicBookPurchaseManager.PeriodicBookUtilListener {
    final PeriodicProductSeriesListFragment fragment;

    PeriodicProductPurchaseListener(PeriodicProductSeriesListFragment periodicProductSeriesListFragment) {
        this.fragment = periodicProductSeriesListFragment;
    }

    @Override
    public final void onPurchaseSucceeded(final String bookId) {
        // Only sets needsReload; the list is rebuilt in onStart, e.g. when returning from the
        // viewer that openBook starts.
        PeriodicProductSeriesListFragment.requestReload(this.fragment);
        // The book opens after a 200 ms delay, using the same route as onBookSelected but without
        // marking the row read.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Without a host listener the fragment refreshes its rows and starts the viewer
                // itself; with one, the host only gets the book id.
                if (PeriodicProductPurchaseListener.this.fragment.listener == null) {
                    PeriodicProductPurchaseListener.this.fragment.refreshAdapter();
                    PeriodicProductPurchaseListener.this.fragment.openBook(bookId);
                    return;
                }
                PeriodicProductPurchaseListener.this.fragment.listener.onBookSelected(bookId);
            }
        }, 200L);
    }

    @Override
    public final void onFreeRead(final String bookId) {
        // Same reload flag and delayed open as onPurchaseSucceeded.
        PeriodicProductSeriesListFragment.requestReload(this.fragment);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PeriodicProductPurchaseListener.this.fragment.listener == null) {
                    PeriodicProductPurchaseListener.this.fragment.refreshAdapter();
                    PeriodicProductPurchaseListener.this.fragment.openBook(bookId);
                    return;
                }
                PeriodicProductPurchaseListener.this.fragment.listener.onBookSelected(bookId);
            }
        }, 200L);
    }

    @Override
    public final void onPurchaseFailed() {
    }
}
