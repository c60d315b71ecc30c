/*
 * Binds the report-reason grid: inject finds the grid, keeps it in mGridView and routes its item
 * clicks to the activity, and reset drops the field so the activity stops holding the view.
 */
package jp.quatenex.linemanga.android;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

/**
 * Binds the reason grid and sends its item clicks to onReportReasonSelect.
 */
public class UserReportReasonListActivity$$ViewInjector<T extends UserReportReasonListActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view = finder.findRequiredView(source, R.id.grid, "field 'mGridView' and method 'onReportReasonSelect'");
        target.mGridView = finder.castView(view, R.id.grid, "field 'mGridView'");
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                target.onReportReasonSelect(view, position, id);
            }
        });
    }

    @Override public void reset(T target) {
        target.mGridView = null;
    }
}
