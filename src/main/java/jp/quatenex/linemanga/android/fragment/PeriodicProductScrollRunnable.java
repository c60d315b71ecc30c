/*
 * Scrolls the fragment's list so the given row sits one third of the screen height below the top.
 * It runs 300 ms after the episodes for a requested book have loaded.
 */
package jp.quatenex.linemanga.android.fragment;

import jp.quatenex.linemanga.android.utils.Utils;

class PeriodicProductScrollRunnable implements Runnable {
    final PeriodicProductSeriesListFragment fragment;
    final int position;

    PeriodicProductScrollRunnable(PeriodicProductSeriesListFragment periodicProductSeriesListFragment, int position) {
        this.fragment = periodicProductSeriesListFragment;
        this.position = position;
    }

    @Override
    public void run() {
        this.fragment.listView.setSelectionFromTop(this.position, Utils.getScreenHeight(this.fragment.listView.getContext()) / 3);
    }
}
