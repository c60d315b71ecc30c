/*
 * GridView that shows full-width header rows, footer rows and one "lap" row among the items by
 * wrapping the caller's adapter in HeaderFooterViewGridAdapter. Each fixed view sits in a
 * FullWidthFixedViewLayout sized to the grid's inner width. That container fills the first cell of
 * a row of numColumns positions, and the other cells get invisible fillers. Because child clipping
 * stays off, the container draws across the whole row. The wrapper's positions run headers, items
 * with the lap row spliced in, padding cells, then footers. Fixed views must be added before
 * setAdapter, because wrapping happens only there.
 */
package jp.quatenex.linemanga.android.ui;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class HeaderFooterGridView extends GridView {
    /**
     * The single lap view. It is passed to the wrapper at setAdapter and copied into it again by
     * setLapInfo, because an existing wrapper does not see a replaced object the way it sees
     * additions to the shared lists.
     */
    private FixedViewInfo lapInfo;
    /**
     * Handed to the wrapper by reference, so entries added after setAdapter reach it without
     * copying.
     */
    private ArrayList<FixedViewInfo> headerViews = new ArrayList<>();
    private ArrayList<FixedViewInfo> footerViews = new ArrayList<>();
    /**
     * When true, onMeasure grows the grid to the full height of all its rows.
     */
    private boolean expanded = false;

    /**
     * One fixed view: the caller's view, the full-width container that getView actually returns,
     * the object getItem reports for it, and whether its first cell is enabled.
     */
    static class FixedViewInfo {
        public View view;
        public ViewGroup container;
        public Object data;
        public boolean selectable;

        private FixedViewInfo() {
        }

    }

    public HeaderFooterGridView(Context context) {
        super(context);
        // Calls the superclass directly because this class's setClipChildren ignores every call;
        // clipping must stay off so a full-width container can draw past its own cell.
        super.setClipChildren(false);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClipChildren(false);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setClipChildren(false);
    }

    /**
     * Takes effect at the next measure pass; nothing here requests a layout.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.expanded) {
            // All rows are measured at their full height instead of the given height.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(16777215, MeasureSpec.AT_MOST));
            // The measured content height is written into the layout params so that later layouts
            // give the grid that full height instead of the height first offered.
            ViewGroup.LayoutParams params = this.getLayoutParams();
            params.height = this.getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // The column count may only be known after measuring, so it is pushed to the wrapper on
        // every pass; setNumColumns ignores an unchanged count, so this does not notify observers
        // each time.
        ListAdapter adapter = this.getAdapter();
        if (adapter != null && adapter instanceof HeaderFooterViewGridAdapter) {
            int numColumns = this.getNumColumnsCompat();
            if (numColumns > 0) {
                ((HeaderFooterViewGridAdapter) adapter).setNumColumns(numColumns);
            }
        }

    }

    public int getNumColumnsCompat() {
        return this.getNumColumns();
    }

    public final void addHeaderView(View v) { addHeaderView(v, true); }

    public final void addFooterView(View v) { addFooterView(v, true); }

    /**
     * Wraps v in a FullWidthFixedViewLayout and appends it. This is allowed before setAdapter, or
     * when the current adapter is already the wrapper, which is then notified so the grid recounts
     * its positions. The info's data stays null, so getItem returns null for this header.
     */
    public final void addHeaderView(View v, boolean selectable) {
        ListAdapter adapter = this.getAdapter();
        if (adapter != null && !(adapter instanceof HeaderFooterViewGridAdapter)) {
            throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
        } else {
            FixedViewInfo info = new FixedViewInfo();
            FrameLayout fl = new HeaderFooterGridView.FullWidthFixedViewLayout(this.getContext());
            fl.addView(v);
            info.view = v;
            info.container = fl;
            info.data = null;
            info.selectable = selectable;
            this.headerViews.add(info);
            if (adapter != null) {
                ((HeaderFooterGridView.HeaderFooterViewGridAdapter) adapter).dataSetObservable.notifyChanged();
            }

        }
    }

    public int getHeaderViewCount() {
        return this.headerViews.size();
    }

    /**
     * Same rules as addHeaderView. Footers sit after the item rows, so once a footer exists the
     * wrapper pads the last item row out to a full row.
     */
    public final void addFooterView(View v, boolean selectable) {
        ListAdapter adapter = this.getAdapter();
        if (adapter != null && !(adapter instanceof HeaderFooterViewGridAdapter)) {
            throw new IllegalStateException("Cannot add footer view to grid -- setAdapter has already been called.");
        } else {
            FixedViewInfo info = new FixedViewInfo();
            FrameLayout fl = new HeaderFooterGridView.FullWidthFixedViewLayout(this.getContext());
            fl.addView(v);
            info.view = v;
            info.container = fl;
            info.data = null;
            info.selectable = selectable;
            this.footerViews.add(info);
            if (adapter != null) {
                ((HeaderFooterGridView.HeaderFooterViewGridAdapter) adapter).dataSetObservable.notifyChanged();
            }

        }
    }

    public int getFooterViewCount() {
        return this.footerViews.size();
    }

    /**
     * Replaces any earlier lap view, whose cells are never enabled. The lap row appears only while
     * the wrapped adapter holds more than lapStart items.
     */
    public void setLapInfo(View v) {
        ListAdapter adapter = this.getAdapter();
        if (adapter != null && !(adapter instanceof HeaderFooterViewGridAdapter)) {
            throw new IllegalStateException("Cannot add footer view to grid -- setAdapter has already been called.");
        } else {
            this.lapInfo = new FixedViewInfo();
            FrameLayout fl = new HeaderFooterGridView.FullWidthFixedViewLayout(this.getContext());
            fl.addView(v);
            this.lapInfo.view = v;
            this.lapInfo.container = fl;
            this.lapInfo.selectable = false;
            // The wrapper keeps its own lapViewInfo reference, so that reference must be updated
            // before observers are notified.
            if (adapter != null) {
                ((HeaderFooterGridView.HeaderFooterViewGridAdapter) adapter).lapViewInfo = this.lapInfo;
                ((HeaderFooterGridView.HeaderFooterViewGridAdapter) adapter).dataSetObservable.notifyChanged();
            }

        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wrapping happens only when at least one header, footer or lap view exists.
        if (this.headerViews.size() > 0 || this.footerViews.size() > 0 || this.lapInfo != null) {
            // The wrapper receives the same list objects, not copies.
            HeaderFooterViewGridAdapter headerAdapter = new HeaderFooterViewGridAdapter(this.headerViews, this.footerViews, this.lapInfo, adapter);
            // Counts of 1 or less are not passed on: setNumColumns rejects values below 1, and the
            // wrapper already starts at 1. onMeasure supplies the real count later.
            int numColumns = this.getNumColumnsCompat();
            if (numColumns > 1) {
                headerAdapter.setNumColumns(numColumns);
            }

            super.setAdapter(headerAdapter);
        } else {
            super.setAdapter(adapter);
        }

    }

    @Override
    public void setClipChildren(boolean clipChildren) {
        // Clipping stays disabled; requests to change it are ignored
    }

    /**
     * Frame whose width is the grid's measured width minus its left and right padding, whatever
     * width its cell offers, keeping the incoming mode. For example, a 1080 px grid with 24 px
     * padding on each side gives 1032. This relies on the grid having been measured first.
     */
    class FullWidthFixedViewLayout extends FrameLayout {
        public FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft() - HeaderFooterGridView.this.getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        }
    }

    /**
     * Maps grid positions onto headers, wrapped items, the lap row, padding and footers. Every
     * fixed view takes numColumns positions; the first holds its container and the rest are
     * invisible fillers. Its own observable reports fixed-view and column changes, while the
     * wrapped adapter's notifications reach the same observers.
     */
    static class HeaderFooterViewGridAdapter implements Filterable, WrapperListAdapter {
        final DataSetObservable dataSetObservable = new DataSetObservable();
        private final ListAdapter wrappedAdapter;
        private final boolean wrappedIsFilterable;
        ArrayList<FixedViewInfo> headerViewInfos;
        ArrayList<FixedViewInfo> footerViewInfos;
        FixedViewInfo lapViewInfo;
        private final int defaultColumns = 3;
        /**
         * Stays at 1 until setNumColumns is called; all of the position arithmetic divides or
         * multiplies by it.
         */
        private int numColumns = 1;
        /**
         * Starts at three rows of one column and is recomputed when setNumColumns changes the
         * column count.
         */
        private int lapStart = defaultColumns;
        /**
         * Computed once from both lists at construction; views added later do not change it.
         */
        boolean allItemsEnabled;

        public HeaderFooterViewGridAdapter(ArrayList<FixedViewInfo> headerViewInfos, ArrayList<FixedViewInfo> footerViewInfos, FixedViewInfo lapViewInfo, ListAdapter adapter) {
            this.wrappedAdapter = adapter;
            this.wrappedIsFilterable = adapter instanceof Filterable;
            if (headerViewInfos == null) {
                throw new IllegalArgumentException("headerViewInfos cannot be null");
            } else {
                this.headerViewInfos = headerViewInfos;
                if (footerViewInfos == null) {
                    throw new IllegalArgumentException("footerViewInfos cannot be null");
                } else {
                    this.footerViewInfos = footerViewInfos;
                    this.lapViewInfo = lapViewInfo;
                    this.allItemsEnabled = areAllSelectable(this.headerViewInfos) && areAllSelectable(this.footerViewInfos);
                }
            }
        }

        /**
         * True for a null or empty list; false as soon as one view is not selectable.
         */
        private static boolean areAllSelectable(ArrayList<FixedViewInfo> infos) {
            if (infos != null) {
                Iterator iterator = infos.iterator();

                while (iterator.hasNext()) {
                    FixedViewInfo info = (FixedViewInfo) iterator.next();
                    if (!info.selectable) {
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        public boolean isEmpty() {
            // Empty only when there are no wrapped items and no header, footer or lap view.
            return (this.wrappedAdapter == null || this.wrappedAdapter.isEmpty()) && this.headerViewInfos.size() == 0 && this.footerViewInfos.size() == 0 && this.lapViewInfo == null;
        }

        /**
         * Rejects counts below 1. A changed count moves the lap row to after three rows of the new
         * width and notifies observers; for example, 4 columns give lapStart 12. An unchanged
         * count does nothing.
         */
        public final void setNumColumns(int numColumns) {
            if (numColumns <= 0) {
                throw new IllegalArgumentException("Number of columns must be 1 or more");
            } else {
                if (this.numColumns != numColumns) {
                    this.lapStart = defaultColumns * numColumns;
                    this.numColumns = numColumns;
                    dataSetObservable.notifyChanged();
                }

            }
        }

        @Override
        public int getCount() {
            // Example: 2 headers, 1 footer, 3 columns and 10 items with a lap row give 12 padded
            // item cells plus (2 + 1 + 1) * 3 = 12 fixed cells, 24 in all.
            return getPaddedAdapterCount() + (headerViewInfos.size() + footerViewInfos.size() + (hasLapRow() ? 1 : 0)) * numColumns;
        }

        /**
         * Rounds the item count up to whole rows, but only when footers exist and there is at
         * least one item, so that footers start at a row boundary. For example, 10 items in 3
         * columns become ((10 - 1) / 3 + 1) * 3 = 12; with no footers the count stays 10.
         */
        private int getPaddedAdapterCount() {
            if (wrappedAdapter == null) {
                return 0;
            } else {
                return footerViewInfos.size() == 0 || wrappedAdapter.getCount() == 0 ? wrappedAdapter.getCount() : ((wrappedAdapter.getCount() - 1) / numColumns + 1) * numColumns;
            }
        }

        private boolean hasLapRow() {
            // A lap row needs a lap view and strictly more wrapped items than lapStart, so exactly
            // lapStart items show no lap row.
            return lapViewInfo != null && wrappedAdapter != null && wrappedAdapter.getCount() > lapStart;
        }

        private int getHeaderItemCount() {
            return headerViewInfos.size() * numColumns;
        }

        private int getFooterStart() {
            // Position of the first footer cell: the header cells, the padded items, plus one row
            // when there is a lap row.
            return getHeaderItemCount() + getPaddedAdapterCount() + (hasLapRow() ? numColumns : 0);
        }

        /**
         * Takes a position relative to the first item cell and removes the lap row's width from
         * positions after it. For example, with 2 columns and lapStart 6, positions 0 to 5 stay as
         * they are, 6 and 7 are the lap row, and 8 maps to item 6. Lap positions come back
         * unchanged, so callers check isLapPosition first.
         */
        private int toWrappedPosition(int position) {
            return (!hasLapRow() || position < lapStart + numColumns) ? position : position - numColumns;
        }

        /**
         * Also relative to the first item cell; it covers the whole lap row, not just its first
         * cell.
         */
        private boolean isLapPosition(int position) {
            return hasLapRow() && position >= lapStart && position < lapStart + numColumns;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // With no wrapped adapter this is true even if a fixed view is not selectable.
            return wrappedAdapter == null || (allItemsEnabled && wrappedAdapter.areAllItemsEnabled());
        }

        @Override
        public boolean isEnabled(int position) {
            // Regions are checked in order: headers, then footers from getFooterStart, then the
            // item region, where the lap row is tested before mapping. Fillers, lap cells and
            // padding cells are disabled.
            int adapterCount = wrappedAdapter == null ? 0 : wrappedAdapter.getCount();
            int paddedCount = getPaddedAdapterCount();
            int headerCount = getHeaderItemCount();
            if (position < headerCount) {
                return position % numColumns == 0 ? headerViewInfos.get(position / numColumns).selectable : false;
            }

            int footerStart = getFooterStart();
            if (position >= footerStart) {
                int footerPosition = position - footerStart;
                return footerPosition % numColumns == 0 ? footerViewInfos.get(footerPosition / numColumns).selectable : false;
            }

            int adapterPosition = position - headerCount;
            if (wrappedAdapter != null) {
                if (isLapPosition(adapterPosition)) {
                    return false;
                }
                adapterPosition = toWrappedPosition(adapterPosition);
                if (adapterPosition < adapterCount) {
                    return wrappedAdapter.isEnabled(adapterPosition);
                }

                if (adapterPosition < paddedCount) {
                    return false;
                }
            }

            throw new ArrayIndexOutOfBoundsException(position);
        }

        @Override
        public Object getItem(int position) {
            int adapterCount = wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
            int paddedCount = getPaddedAdapterCount();
            int headerCount = getHeaderItemCount();
            // Header and footer rows report their info's data on the first cell only; fillers and
            // padding give null, while every cell of the lap row gives lapViewInfo.data.
            if (position < headerCount) {
                if (position % numColumns == 0) {
                    return headerViewInfos.get(position / numColumns).data;
                }
                return null;
            }

            int footerStart = getFooterStart();
            if (position >= footerStart) {
                int footerPosition = position - footerStart;

                if (footerPosition % numColumns == 0) {
                    return footerViewInfos.get(footerPosition / numColumns).data;
                }
                return null;
            }

            int adapterPosition = position - headerCount;
            if (wrappedAdapter != null) {
                if (isLapPosition(adapterPosition)) {
                    return lapViewInfo.data;
                }
                adapterPosition = toWrappedPosition(adapterPosition);
                if (adapterPosition < adapterCount) {
                    return wrappedAdapter.getItem(adapterPosition);
                }

                if (adapterPosition < paddedCount) {
                    return null;
                }
            }

            throw new ArrayIndexOutOfBoundsException(position);
        }

        @Override
        public long getItemId(int position) {
            int headerCount = getHeaderItemCount();
            // Header and lap positions skip the lookup. Footer and padding positions map to values
            // at or past adapterCount and fall through.
            if (wrappedAdapter != null && position >= headerCount && !isLapPosition(position - headerCount)) {
                int adapterCount = wrappedAdapter.getCount();
                // Header, lap, padding and footer cells get -1.
                int adapterPosition = toWrappedPosition(position - headerCount);

                if (adapterPosition < adapterCount) {
                    return wrappedAdapter.getItemId(adapterPosition);
                }
            }

            return -1L;
        }

        @Override
        public boolean hasStableIds() {
            return wrappedAdapter != null && wrappedAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int adapterCount = wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
            int paddedCount = getPaddedAdapterCount();
            int headerCount = getHeaderItemCount();
            if (position < headerCount) {
                // The container is looked up before the cell test because filler cells need its
                // height as well.
                View headerView = headerViewInfos.get(position / numColumns).container;
                if (position % numColumns == 0) {
                    headerViewInfos.get(position / numColumns);
                    return headerView;
                }
                if (convertView == null) {
                    convertView = new View(parent.getContext());
                }
                // The filler keeps its space and uses the header's last laid-out height, so the
                // row lines up.
                convertView.setVisibility(View.INVISIBLE);
                convertView.setMinimumHeight(headerView.getHeight());
                convertView.requestLayout();
                return convertView;
            }

            int footerStart = getFooterStart();
            if (position >= footerStart) {
                int footerPosition = position - footerStart;
                View footerView = footerViewInfos.get(footerPosition / numColumns).container;
                if (footerPosition % numColumns == 0) {
                    footerViewInfos.get(footerPosition / numColumns);
                    return footerView;
                }
                if (convertView == null) {
                    convertView = new View(parent.getContext());
                }
                convertView.setVisibility(View.INVISIBLE);
                convertView.setMinimumHeight(footerView.getHeight());
                convertView.requestLayout();
                return convertView;
            }

            int adapterPosition = position - headerCount;
            if (wrappedAdapter != null) {
                View lapView;
                if (isLapPosition(adapterPosition)) {
                    lapView = lapViewInfo.container;
                    if (adapterPosition % numColumns == 0) {
                        return lapView;
                    }
                    if (convertView == null) {
                        convertView = new View(parent.getContext());
                    }
                    convertView.setVisibility(View.INVISIBLE);
                    convertView.setMinimumHeight(lapView.getHeight());
                    convertView.requestLayout();
                    return convertView;
                }

                adapterPosition = toWrappedPosition(adapterPosition);
                if (adapterPosition < adapterCount) {
                    return wrappedAdapter.getView(adapterPosition, convertView, parent);
                }

                // A padding cell borrows a view of the last real item and hides it, so it takes
                // the same size as the item cells. paddedCount exceeds adapterCount only when
                // adapterCount is at least 1, so adapterCount - 1 is a valid index.
                if (adapterPosition < paddedCount) {
                    convertView = wrappedAdapter.getView(adapterCount - 1, convertView, parent);
                    convertView.setVisibility(View.INVISIBLE);
                    return convertView;
                }
            }

            throw new ArrayIndexOutOfBoundsException(position);
        }

        @Override
        public int getItemViewType(int position) {
            int adapterCount = wrappedAdapter != null ? wrappedAdapter.getCount() : 0;
            int paddedCount = getPaddedAdapterCount();
            int headerCount = getHeaderItemCount();
            // Filler cells use the wrapped adapter's view type count as their type, which is the
            // one extra type that getViewTypeCount adds, so fillers are recycled only among
            // themselves. First cells of fixed views, the lap row and padding cells use the
            // framework's header-or-footer type.
            if (position < headerCount && position % numColumns != 0) {
                return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() : 1;
            }

            int footerStart = getFooterStart();
            if (position >= footerStart && (position - footerStart) % numColumns != 0) {
                return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() : 1;
            }

            if (wrappedAdapter != null && position >= headerCount) {
                int adapterPosition = position - headerCount;
                if (isLapPosition(adapterPosition)) {
                    return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
                }

                adapterPosition = toWrappedPosition(adapterPosition);
                if (adapterPosition < adapterCount) {
                    return wrappedAdapter.getItemViewType(adapterPosition);
                }

                if (adapterPosition < paddedCount) {
                    return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
                }
            }

            return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        }

        @Override
        public int getViewTypeCount() {
            // Adds one type for fillers to the wrapped adapter's types; without a wrapped adapter,
            // fillers use type 1 of 2.
            return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() + 1 : 2;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Each observer joins both this adapter's observable and the wrapped adapter, so
            // either kind of change refreshes the grid; unregistering mirrors this.
            dataSetObservable.registerObserver(observer);
            if (wrappedAdapter != null) {
                wrappedAdapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            dataSetObservable.unregisterObserver(observer);
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public Filter getFilter() {
            // Filtering is delegated when the wrapped adapter is Filterable; otherwise this
            // returns null.
            return wrappedIsFilterable ? ((Filterable) wrappedAdapter).getFilter() : null;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }
    }
}
