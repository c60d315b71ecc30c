/*
 * Shows the search landing screen: a grid of pickup keywords and a grid of featured magazines,
 * loaded by two chained requests. onActivityCreated fetches keywords, then from that callback
 * fetches magazines, gathers both into searchResult, and after a short delay shows them and hides
 * the progress view. A cached searchResult is shown again without requests when the view is
 * rebuilt. Touches on the scroll view and both grids are relayed to the touch listener found in
 * onAttach, and item clicks go to SearchWordItemClickListener.
 */
package jp.quatenex.linemanga.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaMainActivity;
import jp.quatenex.linemanga.android.adapter.SearchItemAdapter;
import jp.quatenex.linemanga.android.api.SearchApi;
import jp.quatenex.linemanga.android.api.SearchMagazinesResponse;
import jp.quatenex.linemanga.android.api.SearchPickUpKeyWordsResponse;
import jp.quatenex.linemanga.android.data.Magazine;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.Utils;

public class SearchKeyWordListFragment extends BaseSearchKeyWordListFragment {

    public static enum SearchKeyWordType {
        STORE(0);

        int code;

        SearchKeyWordType(int code) {
            this.code = code;
        }
    }

    private GridView keywordGrid;
    private GridView magazineGrid;
    private SearchItemAdapter keywordAdapter;
    private SearchItemAdapter magazineAdapter;
    private View keywordTitle;
    private View magazineTitle;
    /**
     * Resolved in onAttach in the same order as in SearchFragment: target fragment, then parent
     * fragment, then activity.
     */
    private BaseSearchListTouchDetectFragment.OnListTouchListener touchListener;
    /**
     * Read from the same argument key that SearchFragment forwards; it stays 0 when the argument
     * is absent.
     */
    private int keywordType;
    /**
     * Filled by the request callbacks and kept on the instance; when non-null, onActivityCreated
     * shows it directly instead of loading.
     */
    SearchKeyWordResult searchResult;
    /**
     * Non-null only while a load is in flight, so it doubles as an in-progress flag: loading
     * starts only when it is null, and each final callback sets it back to null.
     */
    SearchApi searchApi;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getTargetFragment() != null
                && getTargetFragment() instanceof BaseSearchListTouchDetectFragment.OnListTouchListener) {
            touchListener = (BaseSearchListTouchDetectFragment.OnListTouchListener) getTargetFragment();
        } else if (getParentFragment() != null
                && getParentFragment() instanceof BaseSearchListTouchDetectFragment.OnListTouchListener) {
            touchListener = (BaseSearchListTouchDetectFragment.OnListTouchListener) getParentFragment();
        } else if (getActivity() instanceof BaseSearchListTouchDetectFragment.OnListTouchListener) {
            touchListener = (BaseSearchListTouchDetectFragment.OnListTouchListener) getActivity();
        } else {
            throw new ClassCastException("must implement OnListTouchListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keywordAdapter = new SearchItemAdapter(getActivity());
        magazineAdapter = new SearchItemAdapter(getActivity());

        if (getArguments() != null && getArguments().containsKey("KEY_SEARCH_KEYWORD_TYPE")) {
            keywordType = getArguments().getInt("KEY_SEARCH_KEYWORD_TYPE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.search_key_word_list_fragment, container, false);

        // Progress indicator shown while the requests run and hidden by hideEmptyView once they
        // finish.
        emptyView = rootView.findViewById(jp.quatenex.linemanga.android.R.id.progress);

        ListTouchListener l = new ListTouchListener();
        SearchWordItemClickListener lc = new SearchWordItemClickListener();
        final ScrollView scrollView = (ScrollView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.search_scroll_view);
        scrollView.setOnTouchListener(l);

        // Adds bottom padding equal to the distance from the footer's top to the screen bottom, so
        // the last rows can scroll above the footer. For example, a screen height of 1920 with the
        // footer top at 1776 gives 144 px. Values of zero or less leave the padding unchanged, and
        // any exception is swallowed so the view still builds.
        try {
            if (getActivity() instanceof LineMangaMainActivity) {
                View footerBase = getActivity().findViewById(jp.quatenex.linemanga.android.R.id.main_footer_base);
                if (footerBase != null) {

                    int y = 0;
                    int[] pos = new int[2];
                    footerBase.getLocationOnScreen(pos);

                    y = pos[1];

                    int heightContent = Utils.getScreenHeight(getActivity()) - y;
                    if (heightContent > 0) {
                        scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(),
                                scrollView.getPaddingRight(), heightContent);
                    }
                }
            }
        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
        }

        keywordGrid = (GridView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.search_key_word_grid);
        magazineGrid = (GridView) rootView.findViewById(jp.quatenex.linemanga.android.R.id.search_magazine_grid);

        keywordGrid.setOnTouchListener(l);
        magazineGrid.setOnTouchListener(l);

        keywordGrid.setOnItemClickListener(lc);
        magazineGrid.setOnItemClickListener(lc);

        keywordTitle = rootView.findViewById(jp.quatenex.linemanga.android.R.id.search_key_word_title);
        ((TextView) keywordTitle.findViewById(jp.quatenex.linemanga.android.R.id.title)).setText(R.string.hot_word);

        magazineTitle = rootView.findViewById(jp.quatenex.linemanga.android.R.id.search_magazine_title);
        ((TextView) magazineTitle.findViewById(jp.quatenex.linemanga.android.R.id.title))
                .setText(getString(R.string.published_magazine));
        // Kept hidden until showResult receives at least one magazine item.
        magazineTitle.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // There are three cases: a cached result is shown at once; no cache and no load running
        // starts a load; no cache with a load already running does nothing, because the pending
        // callbacks will show the result.
        if (searchResult == null) {
            if (searchApi == null) {
                searchApi = LineManga.createApi(SearchApi.class);

                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }

                searchApi.getPickupKeyWords().enqueue(new DefaultErrorApiCallback() {
                    @Override
                    public void success(ApiResponse results) {
                        SearchPickUpKeyWordsResponse response = (SearchPickUpKeyWordsResponse) results;
                        super.success(response);

                        // Created even when there is no keyword data, so the magazine stage always
                        // has an object to fill.
                        searchResult = new SearchKeyWordResult();
                        SearchPickUpKeyWordsResponse.Result result = response.getResult();
                        if (result.hasData()) {
                            ArrayList<SearchWord> pickupKeywords = result.getPickupKeywords();
                            ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
                            SearchItem searchItem;

                            for (SearchWord searchWord : pickupKeywords) {
                                searchItem = new SearchItem(searchWord);
                                searchItems.add(searchItem);
                            }
                            searchResult.keyWordItems = searchItems;
                        }

                        // Magazines are requested only after keywords succeed; if the keyword
                        // request fails, searchResult stays null, so the next onActivityCreated
                        // retries from the start.
                        searchApi.getFeaturedSearchMagazineList().enqueue(
                                new DefaultErrorApiCallback() {

                                    @Override
                                    public void success(ApiResponse results) {
                                        SearchMagazinesResponse response = (SearchMagazinesResponse) results;
                                        super.success(response);
                                        SearchMagazinesResponse.Result result = response.getResult();
                                        if (result.hasData()) {
                                            ArrayList<Magazine> magazines = result.getMagazines();
                                            ArrayList<SearchItem> magazineItems = new ArrayList<SearchItem>();
                                            SearchItem searchItem;

                                            for (Magazine magazine : magazines) {
                                                searchItem = new SearchItem(magazine);
                                                magazineItems.add(searchItem);
                                            }
                                            searchResult.relatedItems = magazineItems;
                                        }

                                        // Displays after 300 ms on the main thread; showResult
                                        // checks isAdded, so a fragment detached during the delay
                                        // shows nothing.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                showResult(searchResult);
                                                hideEmptyView();
                                            }
                                        }, 300);
                                        // Marks the load finished as soon as the display is
                                        // posted, before the delayed runnable runs.
                                        searchApi = null;
                                    }

                                    @Override
                                    public void failure(ApiResponse results) {
                                        super.failure(results);
                                        // On magazine failure, whatever keywords were gathered are
                                        // still shown, and the magazine grid and title stay
                                        // hidden.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                showResult(searchResult);
                                                hideEmptyView();
                                            }
                                        }, 300);
                                        searchApi = null;
                                    }
                                });
                    }

                    @Override
                    public void failure(ApiResponse results) {
                        super.failure(results);
                        searchApi = null;
                        hideEmptyView();
                    }
                });
            }
        } else {
            showResult(searchResult);
        }
    }

    /**
     * Passes each non-empty list to showSearchItems with its grid and adapter; grids with empty or
     * null lists are left untouched, and the magazine title appears only when magazines exist.
     */
    private void showResult(SearchKeyWordResult result) {
        if (!isAdded() || result == null) {
            return;
        }
        ArrayList<SearchItem> keyWordItems = result.keyWordItems;
        ArrayList<SearchItem> relatedItems = result.relatedItems;

        if (keyWordItems != null && keyWordItems.size() > 0) {
            showSearchItems(keywordGrid, keywordAdapter, keyWordItems);
        }

        if (relatedItems != null && relatedItems.size() > 0) {
            showSearchItems(magazineGrid, magazineAdapter, relatedItems);
            magazineTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the scroll view and both grids; returning false keeps scrolling and item clicks
     * working while the touch is also reported.
     */
    class ListTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            touchListener.onListTouched();
            return false;
        }
    }
}
