/*
 * Shows one paged list of new arrivals for the NewTabType in its arguments. onActivityCreated
 * starts loader id 1 with NewBookListLoaderCallback. NewBookListLoader calls the API method for
 * the tab with page getCurrentPage()+1 and stores any exception in its error field instead of
 * throwing it. When results arrive, the callback refills the adapter and shows the list, a
 * personal empty view, or an empty-text message. loadNextPage and hasNextPage, overrides for the
 * BaseAutoPagingListFragment base class, use the same loader id 1 to fetch further pages.
 */
package jp.quatenex.linemanga.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.adapter.ListTypeItemAdapter;
import jp.quatenex.linemanga.android.data.Item;
import jp.quatenex.linemanga.android.data.ResultList;
import jp.quatenex.linemanga.android.loader.ResultListLoader;
import jp.quatenex.linemanga.android.model.API;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.AnalyticsUtils;
import jp.quatenex.linemanga.android.utils.Utils;

public class NewBookListFragment extends BaseAutoPagingListFragment {
    /**
     * The adapter is created in onCreate and attached again in each onCreateView, so its items
     * outlive a recreated view.
     */
    ListTypeItemAdapter adapter;

    ProgressBar progressBar;

    ListView listView;

    View personalEmptyView;
    TextView emptyText;

    /**
     * NewBookFragment passes this value in the Bundle it gives addTab, which becomes this
     * fragment's arguments.
     */
    final NewBookFragment.NewTabType getTabType() {
        return (NewBookFragment.NewTabType) getArguments().getSerializable(
                "new_book_tab_type_key");
    }

    static class NewBookListLoader extends ResultListLoader {

        private NewBookFragment.NewTabType tabType;

        public NewBookListLoader(Context context, NewBookFragment.NewTabType type) {
            super(context);
            tabType = type;
        }

        /**
         * The requested page is one past the loader's current page; for example, current page 0
         * requests page 1. If the API call throws, the assignment never completes, so the empty
         * ResultList from the first line is returned and the exception is kept in error for the
         * callback to check.
         */
        private ResultList<Item> reset() {
            ResultList<Item> newBookList = new ResultList<Item>();

            int nextPage = getCurrentPage() + 1;

            API api = new API(getContext());
            try {
                switch (tabType) {
                    case BOOK:
                        newBookList = api.getBookNewList(nextPage);
                        break;
                    case LIGHT_NOVEL:
                        newBookList = api.getLightNovelNewList(nextPage);
                        break;
                    case PERSONAL:
                        newBookList = api.getPersonalNewList(nextPage);
                }
            } catch (Exception e) {
                this.error = e;
                if (AppConfig.DEBUG) {
                    e.printStackTrace();
                }
            }

            return newBookList;

        }

        @Override
        public Object loadInBackground() {
            return reset();
        }
    }

    /**
     * Holds the fragment whose views and adapter it updates for every load event of loader id 1.
     */
    private static class NewBookListLoaderCallback implements LoaderManager.LoaderCallbacks<ResultList<Item>> {
        final NewBookListFragment fragment;

        private NewBookListLoaderCallback(NewBookListFragment fragment) {
            this.fragment = fragment;
        }

        public Loader<ResultList<Item>> onCreateLoader(int id, Bundle args) {

            // initLoader runs from onActivityCreated, after onCreateView, so progressBar is
            // already set when this shows it.
            fragment.setLoading(true);
            fragment.progressBar.setVisibility(View.VISIBLE);
            return new NewBookListLoader(fragment.getActivity(), fragment.getTabType());
        }

        public void onLoadFinished(Loader<ResultList<Item>> _loader, ResultList<Item> itemList) {

            // The cast holds because onCreateLoader only ever returns a NewBookListLoader.
            NewBookListLoader loader = (NewBookListLoader) _loader;

            fragment.setLoading(false);

            fragment.progressBar.setVisibility(View.GONE);

            // The footer progress is hidden on every delivery because loadNextPage shows it before
            // a page load.
            fragment.hideFooterProgress();

            // On error, items already shown are kept. The error is cleared so the next delivery is
            // not reported again. If nothing has loaded yet, loader 1 is destroyed, after which
            // hasNextPage returns false and loadNextPage does nothing.
            if (loader.hasError()) {
                Utils.showError(fragment.getActivity(), loader.error);
                loader.error = null;
                if (fragment.adapter.getCount() == 0) {
                    fragment.getLoaderManager().destroyLoader(1);
                }
            } else if (itemList != null) {
                // The adapter is cleared and refilled from itemList on each successful delivery,
                // so the list shows exactly the latest result.
                fragment.adapter.clear();
                for (Item item : itemList) {
                    fragment.adapter.add(item);
                }
                fragment.adapter.notifyDataSetChanged();

                // All three views are hidden first, then only one is shown: the personal empty
                // view for PERSONAL, the novel empty message for LIGHT_NOVEL, and the generic
                // empty message for BOOK.
                if (fragment.adapter.getCount() == 0) {
                    fragment.listView.setVisibility(View.GONE);
                    fragment.personalEmptyView.setVisibility(View.GONE);
                    fragment.emptyText.setVisibility(View.GONE);
                    if (fragment.getTabType() == NewBookFragment.NewTabType.PERSONAL) {
                        fragment.personalEmptyView.setVisibility(View.VISIBLE);
                    } else if (fragment.getTabType() == NewBookFragment.NewTabType.LIGHT_NOVEL) {
                        fragment.emptyText.setText(R.string.new_arrival_novel_empty);
                        fragment.emptyText.setVisibility(View.VISIBLE);
                    } else {
                        fragment.emptyText.setText(R.string.no_nwe_book);
                        fragment.emptyText.setVisibility(View.VISIBLE);
                    }
                } else {
                    fragment.listView.setVisibility(View.VISIBLE);
                    fragment.personalEmptyView.setVisibility(View.GONE);
                    fragment.emptyText.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Only the loading flag is reset; the adapter keeps its items.
         */
        public void onLoaderReset(Loader<ResultList<Item>> loader) {
            fragment.setLoading(false);
        }

    }

    @Override
    protected final void loadNextPage() {
        LoaderManager manager = getLoaderManager();
        Loader<ResultList<Item>> loader = manager.getLoader(1);
        // The null check makes this a no-op once a failed first load has destroyed loader 1.
        if (loader != null) {
            setLoading(true);
            showFooterProgress();
            // forceLoad runs loadInBackground again, and its result arrives in
            // NewBookListLoaderCallback.onLoadFinished.
            loader.forceLoad();
        }
    }

    @Override
    protected final boolean hasNextPage() {
        LoaderManager manager = getLoaderManager();
        Loader<ResultList<Item>> loader = manager.getLoader(1);
        // Returns false when no loader exists, otherwise whatever the loader's hasNext reports.
        return (loader != null ? ((NewBookListLoader) loader).hasNext() : false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager manager = getLoaderManager();
        // initLoader reuses an existing loader with id 1 if the LoaderManager still holds one;
        // otherwise it asks the callback to create one.
        manager.initLoader(1, null, new NewBookListLoaderCallback(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ListTypeItemAdapter(getActivity(),
                ListTypeItemAdapter.ListType.NEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_book_list_main, container,
                false);

        listView = (ListView) view.findViewById(R.id.list);

        personalEmptyView = view.findViewById(R.id.personal_empty_view);
        emptyText = (TextView) view.findViewById(R.id.empty_text);

        personalEmptyView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        // リスナ登録
        listView.setOnItemClickListener(new BaseAutoPagingListFragment.ListTypeItemAdapterItemClickListener(
                this));
        // The scroll listener gets this fragment so it can drive the hasNextPage and loadNextPage
        // overrides as the list scrolls.
        listView.setOnScrollListener(new AutoPagingListScrollListener(this));

        // フッター
        View paging_footer = inflater.inflate(R.layout.paging_footer, listView, false);
        ViewGroup paging_progress_bar = (ViewGroup) paging_footer.findViewById(R.id.footer_progress_bar_base);
        // The footer is added as non-selectable, and its progress container is stored in the base
        // class's footerProgressBase, which show and hide FooterProgress act on; it starts hidden.
        listView.addFooterView(paging_footer, null, false);
        footerProgressBase = paging_progress_bar;
        hideFooterProgress();

        // 余白
        listView.addHeaderView(inflater.inflate(R.layout.header_extra_space, listView, false), null, false);
        listView.addHeaderView(inflater.inflate(R.layout.header_extera_space_for_tab, listView, false), null, false);
        listView.addFooterView(inflater.inflate(R.layout.footer_extra_space, listView, false), null, false);

        // プログレスバー
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        // Adapter設定
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A screen view is sent on every onStart, tagged by the tab type from the arguments.
        switch (getTabType()) {
            case BOOK:
                AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_new_books);
                break;
            case LIGHT_NOVEL:
                AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_new_light_novel);
                break;
            case PERSONAL:
                AnalyticsUtils.sendScreenViewById(getActivity(), R.string.ga_new_personal);
                break;
        }
    }

}
