/*
 * Abstract fragment that shows a ListView of ItemListAdapter items under a header, and lets the
 * user flip the sort order by tapping the header's right-hand text. onAttach records whether the
 * host is a LineMangaMainActivity. onCreateView reads that flag to choose the background and an
 * extra footer, then builds the adapter and applies the oldestFirst value that onCreate set to
 * true. Subclasses supply onItemClicked and may call showProgress, hideProgress, setHeaderTitle
 * and scrollToItem, all of which touch views that exist only after onCreateView.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.ItemListAdapter;
import jp.quatenex.linemanga.android.utils.CheckIntervalBoolean;

public abstract class PeriodicItemListFragment extends BaseFragment {


    protected ItemListAdapter adapter;

    /**
     * 古い順からの表示かどうか。
     */
    boolean oldestFirst;
    /**
     * Created in onCreate for subclasses; this class never reads it.
     */
    protected CheckIntervalBoolean checkInterval;

    private TextView titleView;
    private View progressView;
    private boolean inMainActivity;
    private TextView sortTextView;

    ListView itemList;

    /**
     * Needs sortTextView and adapter to be assigned, so it is only safe after onCreateView. It
     * updates the label and re-sorts the adapter in place with a comparator in the new direction.
     */
    private void setOldestFirst(boolean oldestFirst) {
        this.oldestFirst = oldestFirst;
        if (this.oldestFirst) {
            sortTextView.setText(R.string.oldest_first_episode);
        } else {
            sortTextView.setText(R.string.newest_first_episode);
        }
        adapter.sort(new ItemListAdapter.VolumeComparator(oldestFirst));
    }

    protected final void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    protected final void setHeaderTitle(final String title) {
        titleView.setText(title);
    }

    protected abstract void onItemClicked(ItemListAdapter.AdapterItem item);

    protected final void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Positioning waits for the next global layout, because list height and visible positions are
     * only meaningful once the ListView has been laid out. The listener removes itself so it runs
     * once. An item that is null or not in the adapter (position -1) is ignored.
     */
    @SuppressWarnings("deprecation")
    protected final void scrollToItem(ItemListAdapter.AdapterItem target) {
        if (target == null) {
            return;
        }
        final int position = adapter.getPosition(target);
        if (position == -1) {
            return;
        }
        final ViewTreeObserver observer = itemList.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (observer.isAlive()) {
                    observer.removeGlobalOnLayoutListener(this);

                    // place the item around the middle of the list area below the action bar

                    int headerHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
                    int frameHeight = itemList.getHeight() - headerHeight;
                    // Despite its name, this holds the number of rows currently visible, not a
                    // position.
                    int firstVisibleItem = itemList.getLastVisiblePosition() - itemList.getFirstVisiblePosition() + 1;
                    // Worked example: action bar 100px and list 900px give a frame of 800; with 8
                    // visible rows, top = 100 + 400 - 400/8 = 450.
                    int top = headerHeight + frameHeight / 2 - frameHeight / 2 / firstVisibleItem;

                    // The adapter position excludes header views, so the header count (the two
                    // spacers added in onCreateView) is added to reach the ListView position.
                    itemList.setSelectionFromTop(position + itemList.getHeaderViewsCount(), top);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The check uses getActivity() rather than the parameter; the result decides the
        // background and the extra footer in onCreateView.
        if (getActivity() instanceof LineMangaMainActivity) {
            inMainActivity = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset to oldest-first on every creation; the order is not restored from
        // savedInstanceState.
        oldestFirst = true;

        checkInterval = new CheckIntervalBoolean();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.periodic_item_list_fragment, container, false);

        if (!inMainActivity) {
            view.setBackgroundResource(R.drawable.background_main);
        }

        progressView = view.findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);

        titleView = (TextView) view.findViewById(R.id.header_center_text_title);
        titleView.setVisibility(View.VISIBLE);

        sortTextView = (TextView) view.findViewById(R.id.header_right_text);
        sortTextView.setVisibility(View.VISIBLE);
        sortTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOldestFirst(!oldestFirst);
            }
        });

        // タイトルの中央寄せの為に左右のエリアの幅を指定
        int sideButtonWidth = getResources().getDimensionPixelSize(R.dimen.header_title_side_margin_wide);
        ((ViewGroup) view.findViewById(R.id.header_right_area)).getLayoutParams().width = sideButtonWidth;
        ((ViewGroup) view.findViewById(R.id.header_left_area)).getLayoutParams().width = sideButtonWidth;

        itemList = (ListView) view.findViewById(R.id.item_list);
        // ヘッダー下部の余白
        View headerExtraSpace = inflater.inflate(R.layout.header_extra_space, itemList, false);
        // Headers and footers are added non-selectable and before setAdapter at the end of this
        // method, so taps on the spacers never reach onItemClicked.
        itemList.addHeaderView(headerExtraSpace, null, false);
        // 余白をリストに追加
        View headerExtraSpaceForList = inflater.inflate(R.layout.header_extra_space_for_list, itemList, false);
        itemList.addHeaderView(headerExtraSpaceForList, null, false);
        // フッターの余白
        View footerExtraSpaceForList = inflater.inflate(R.layout.footer_extra_space_for_list, itemList, false);
        itemList.addFooterView(footerExtraSpaceForList, null, false);
        // フッターの余白
        if (inMainActivity) {
            View footerExtraSpace = inflater.inflate(R.layout.footer_extra_space, itemList, false);
            itemList.addFooterView(footerExtraSpace, null, false);

        }
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The parent's adapter wraps the header and footer views, so this position maps
                // onto the right item without subtracting the header count.
                ItemListAdapter.AdapterItem item = (ItemListAdapter.AdapterItem) parent.getAdapter().getItem(position);

                onItemClicked(item);
            }
        });

        // TODO: ハードコーディング
        adapter = new ItemListAdapter(getActivity(), R.layout.free_item_list_item, 257);
        itemList.setAdapter(adapter);

        // Applies the starting order and its label to the freshly created adapter.
        setOldestFirst(oldestFirst);

        return view;
    }

}
