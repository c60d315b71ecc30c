/*
 * Delegates view creation, binding, item count, view types and ids to a wrapped adapter, so this
 * adapter shows exactly the wrapped adapter's items. Observers are registered on both objects, so
 * notifications raised on either one reach the attached RecyclerView.
 */
package jp.quatenex.linemanga.android.viewer.ui.epubview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class RecyclerViewPagerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    RecyclerView.Adapter<VH> wrappedAdapter;
    private final RecyclerViewPager viewPager;

    public RecyclerViewPagerAdapter(RecyclerViewPager viewPager, RecyclerView.Adapter<VH> wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        this.viewPager = viewPager;
        // Copies the wrapped adapter's stable-id setting, and the override below passes it back.
        // RecyclerView rejects setHasStableIds on an adapter that has observers, so the wrapped
        // adapter must have none when it is wrapped.
        setHasStableIds(wrappedAdapter.hasStableIds());
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Removal mirrors registration, so neither object keeps a stale observer.
        super.unregisterAdapterDataObserver(observer);
        wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public void onBindViewHolder(VH holder, int position)
    {
        wrappedAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        wrappedAdapter.setHasStableIds(hasStableIds);
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }
}
