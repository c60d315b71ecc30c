/*
 * Builds a list screen of BookDTO items under a header whose side text switches between
 * oldest-first and newest-first order. onCreate builds one of two adapters depending on whether
 * the device is a tablet, and getAdapter repeats that test so every later call reaches the same
 * adapter. onCreateView inflates the layout and wires the header. It also adds spacer rows and
 * sends item taps to the abstract onBookSelected. Subclasses fill the list through clearItems,
 * addItem, insertItem and refreshAdapter, and show loading with showProgress and hideProgress.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.adapter.BasePeriodicSeriesListAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicSeriesListAdapter;
import jp.quatenex.linemanga.android.adapter.PeriodicSeriesListTabletAdapter;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;
import jp.quatenex.linemanga.android.utils.Utils;

public abstract class BasePeriodicSeriesListFragment extends BaseFragment {

    protected CheckIntervalBoolean checkInterval;

    ListView listView;

    private TextView titleText;

    private TextView rightText;

    private TextView leftText;

    private View progressView;

    private View headerView;

    private View detailTitleView;

    // Saved and restored by BasePeriodicSeriesListFragment$$Icicle
    boolean firstRenderItems;

    /**
     * Current sort direction, false (newest first) by default. Each onCreateView pushes it back
     * into the header and adapter.
     */
    boolean oldestFirst;

    private PeriodicSeriesListAdapter seriesAdapter;

    private PeriodicSeriesListTabletAdapter tabletAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts true for a newly created instance.
        this.firstRenderItems = true;
        this.checkInterval = new CheckIntervalBoolean();

        // Only one adapter field is set and the other stays null, so getAdapter must make the same
        // tablet test to return the built one.
        if (Utils.isTablet(getActivity())) {
            this.tabletAdapter = new PeriodicSeriesListTabletAdapter(getActivity());
        } else {
            this.seriesAdapter = new PeriodicSeriesListAdapter(getActivity());
        }
    }

    /**
     * Before onCreate both fields are null, which is why the item helpers below check for null.
     */
    protected final BasePeriodicSeriesListAdapter getAdapter() {
        if (Utils.isTablet(getActivity())) return tabletAdapter;
        return seriesAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.periodic_item_list_fragment,
                container, false);

        this.progressView = view.findViewById(jp.quatenex.linemanga.android.R.id.progress);
        this.progressView.setVisibility(View.GONE);

        headerView = view.findViewById(jp.quatenex.linemanga.android.R.id.header);
        titleText = (TextView) view
                .findViewById(jp.quatenex.linemanga.android.R.id.header_custom_center_text_title);
        titleText.setVisibility(View.VISIBLE);
        rightText = (TextView) view
                .findViewById(jp.quatenex.linemanga.android.R.id.header_custom_right_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_free_listing, 0, 0, 0);
        leftText = (TextView) view
                .findViewById(jp.quatenex.linemanga.android.R.id.header_custom_left_text);
        // The left text gets the same icon and label as the right one but stays INVISIBLE, so it
        // still takes up layout space.
        leftText.setVisibility(View.INVISIBLE);
        leftText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_free_listing, 0, 0, 0);
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOrder();
            }
        });
        detailTitleView = view.findViewById(jp.quatenex.linemanga.android.R.id.detail_title);
        listView = (ListView) view.findViewById(jp.quatenex.linemanga.android.R.id.item_list);
        // The spacers are added as not selectable and before setAdapter. They shift list positions
        // by one relative to adapter positions.
        View header = inflater.inflate(R.layout.header_extra_space, listView, false);
        listView.addHeaderView(header, null, false);
        View footer = inflater.inflate(R.layout.footer_extra_space_for_common_margin, listView, false);
        listView.addFooterView(footer, null, false);
        getAdapter().setItemSelectListener(new BasePeriodicSeriesListAdapter.ItemSelectListener() {
            @Override
            public final void onItemSelected(BookDTO book) {
                onBookSelected(book);
            }
        });
        this.listView.setAdapter(getAdapter());

        // Reapplies the stored order to a freshly inflated header. For example, if the user chose
        // oldest first earlier, the rebuilt view shows oldest_first_episode again.
        setOldestFirst(oldestFirst);
        return view;
    }

    protected void toggleSortOrder() {
        // Flips the order. For example, false becomes true, the texts switch to
        // oldest_first_episode, and the adapter gets setAscending(true).
        setOldestFirst(!oldestFirst);
    }

    /**
     * Call this only after onCreateView, because it writes to rightText and leftText, which are
     * null until then.
     */
    protected final void setOldestFirst(boolean ascending) {
        oldestFirst = ascending;
        if (oldestFirst) {
            rightText.setText(R.string.oldest_first_episode);
            leftText.setText(R.string.oldest_first_episode);
        } else {
            rightText.setText(R.string.newest_first_episode);
            leftText.setText(R.string.newest_first_episode);
        }
        getAdapter().setAscending(oldestFirst);
    }

    protected final void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    protected final void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    protected final void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * This and the helpers below do nothing before onCreate has built an adapter.
     */
    protected final void clearItems() {
        if (getAdapter() != null) {
            getAdapter().clear();
        }
    }

    protected final void showMessage(String message) {
        if (getAdapter() != null) {
            getAdapter().setCategory(message);
        }

    }

    protected final void addItem(BookDTO item) {
        if (getAdapter() != null) {
            getAdapter().add(item);
        }
    }

    protected final void insertItem(BookDTO item, int index) {
        if (getAdapter() != null) {
            getAdapter().insert(item, index);
        }
    }

    /**
     * Redraws the list from the adapter's current contents.
     */
    public final void refreshAdapter() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Receives the book passed to the adapter's ItemSelectListener when an item is selected.
     */
    protected abstract void onBookSelected(BookDTO book);
}
