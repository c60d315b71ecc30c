/*
 * Clears the fragment's isLoading flag when run; the fragment posts it 500 ms after a jump-to-book
 * scroll so scroll-triggered paging can resume.
 */
package jp.quatenex.linemanga.android.fragment;

class PeriodicProductLoadingReleaseRunnable implements Runnable {
    final PeriodicProductSeriesListFragment fragment;

    PeriodicProductLoadingReleaseRunnable(PeriodicProductSeriesListFragment periodicProductSeriesListFragment) {
        this.fragment = periodicProductSeriesListFragment;
    }

    @Override
    public void run() {
        PeriodicProductSeriesListFragment.finishLoading(this.fragment);
    }
}
