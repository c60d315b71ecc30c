/*
 * Runs the search tab: a child fragment area that first holds the keyword list fragment and later
 * a result list fragment, plus a suggestion list laid over that same container while the user
 * types. Text arrives through search or requestSuggest, which starts a suggestion request. Its
 * callback fills the adapter with product and author sections and attaches the overlay. Picking an
 * entry opens the results and reports the word to the listener resolved in onAttach. The fields
 * currentKeyword, suggestShown and restoreSuggest are shared by these paths: currentKeyword blocks
 * repeat requests, suggestShown tracks whether the overlay is attached, and restoreSuggest carries
 * that state across a view rebuild.
 */
package jp.quatenex.linemanga.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.LineMangaBaseTabActivity;
import jp.quatenex.linemanga.android.R;
import jp.quatenex.linemanga.android.adapter.SuggestListAdapter;
import jp.quatenex.linemanga.android.adapter.SuggestListAdapterItem;
import jp.quatenex.linemanga.android.api.SearchApi;
import jp.quatenex.linemanga.android.api.SuggestListResponse;
import jp.quatenex.linemanga.android.data.SearchItem;
import jp.quatenex.linemanga.android.data.SearchWord;
import jp.quatenex.linemanga.android.network.ApiCallback;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DebugLog;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.StringUtil;

import retrofit2.Call;

public class SearchFragment extends BaseFadeAnimationInTabFragment implements
        BaseSearchKeyWordListFragment.SearchKeyWordListListener,
        BaseSearchListTouchDetectFragment.OnListTouchListener {

    /**
     * Contract the host must implement; onAttach looks for it on the target fragment, then the
     * parent fragment, then the activity.
     */
    public static interface SearchFragmentListener {
        void onSearchWordSelected(SearchWord searchWord);

        void onListTouched();
    }

    private RelativeLayout searchContainer;
    private SearchApi searchApi;
    /**
     * Suggestion request in flight; each new request cancels the previous one, so normally only
     * the latest query's response is handled.
     */
    private Call<SuggestListResponse> suggestCall;
    private SuggestListAdapter suggestAdapter;
    /**
     * Overlay inflated apart from the root layout and added to or removed from searchContainer on
     * demand; suggestShown mirrors whether it is currently attached.
     */
    private View suggestView;
    private ListView suggestList;
    private boolean suggestShown;
    /**
     * Last query sent for suggestions; requestSuggest ignores a query equal to it, and
     * clearSuggest resets it to null so the same text can be requested again.
     */
    private String currentKeyword;
    /**
     * Set in onDestroyView from suggestShown, so that onCreateView re-requests suggestions for
     * currentKeyword when the view is recreated.
     */
    private boolean restoreSuggest;
    private SearchFragmentListener listener;

    public SearchFragment() {
        super();
        searchApi = LineManga.createApi(SearchApi.class);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The first match wins; if none of the three implements the interface, attaching fails
        // with ClassCastException, so listener is non-null once attached.
        if (getTargetFragment() != null && getTargetFragment() instanceof SearchFragmentListener) {
            listener = (SearchFragmentListener) getTargetFragment();
        } else if (getParentFragment() != null && getParentFragment() instanceof SearchFragmentListener) {
            listener = (SearchFragmentListener) getParentFragment();
        } else if (getActivity() instanceof SearchFragmentListener) {
            listener = (SearchFragmentListener) getActivity();
        } else {
            throw new ClassCastException("must implement SearchFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.trace();

        // Only on first creation, because after a restore the child fragment manager already holds
        // the previously shown child and adding one would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment f = new SearchKeyWordListFragment();

            // Forwards the keyword-type argument unchanged to the keyword list fragment, which
            // reads the same key in its own onCreate.
            if (getArguments() != null && getArguments().containsKey("KEY_SEARCH_KEYWORD_TYPE")) {
                Bundle args = new Bundle();
                args.putInt("KEY_SEARCH_KEYWORD_TYPE", getArguments().getInt("KEY_SEARCH_KEYWORD_TYPE"));
                f.setArguments(args);
            }

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.serach_content, f, SearchKeyWordListFragment.class.getSimpleName());
            transaction.commitAllowingStateLoss();
        }

        // Created in onCreate rather than onCreateView, so the adapter and its items outlive a
        // destroyed view and are reattached to the new ListView.
        suggestAdapter = new SuggestListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(jp.linebd.lbdmanga.R.layout.search, container, false);
        searchContainer = (RelativeLayout) rootView.findViewById(R.id.serach_content);
        // Inflated with no parent, so it is not attached yet; explicit MATCH_PARENT params are set
        // because a null root means the XML layout params are not applied.
        suggestView = inflater.inflate(jp.linebd.lbdmanga.R.layout.search_suggest_layout, null, false);
        suggestView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        suggestList = (ListView) suggestView.findViewById(R.id.suggest_list);
        suggestList.setAdapter(suggestAdapter);
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    SuggestListAdapterItem item = suggestAdapter.getItem(position);
                    // Title rows are section headers and cannot be picked; the item's count is
                    // passed on as the word type, which the success callback sets to 1 for
                    // products and 2 for authors.
                    if (item != null && !item.isTitle) {
                        SearchWord search = new SearchWord(item.keyword);
                        search.searchWordType = item.count;
                        openSearchResult(search);

                        // openSearchResult already clears and removes the overlay; currentKeyword
                        // is then set to the chosen word so a later requestSuggest with the same
                        // text is ignored.
                        clearSuggest();
                        removeSuggestView();
                        currentKeyword = item.keyword;
                        listener.onSearchWordSelected(search);
                    }
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }

            }
        });

        suggestList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the ListView still scroll and handle item clicks; the touch
                // is only reported to the host.
                listener.onListTouched();
                return false;
            }
        });

        // Re-requests suggestions after a view rebuild; currentKeyword is nulled first because
        // requestSuggest would otherwise treat the same text as a repeat and do nothing.
        if (!TextUtils.isEmpty(currentKeyword) && restoreSuggest) {
            String search = currentKeyword;
            currentKeyword = null;
            requestSuggest(search);
            restoreSuggest = false;
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LineAnalyticsUtil.trackScreenWithParams("search", new HashMap());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Records whether the overlay was showing before the view goes away; removeSuggestView
        // then resets suggestShown to false.
        restoreSuggest = suggestShown;
        removeSuggestView();
    }

    /**
     * Starts a request only while the overlay is hidden, and nulls currentKeyword so even a repeat
     * of the last text is sent; while suggestions are shown, this call does nothing.
     */
    public final synchronized void search(String query) {
        if (!suggestShown) {
            currentKeyword = null;
            requestSuggest(query);
        }
    }

    public final synchronized void requestSuggest(final String query) {

        // Empty or null text cancels any pending request and hides the overlay; currentKeyword
        // ends as the given query, because clearSuggest nulls it before it is reassigned.
        if (TextUtils.isEmpty(query)) {

            if (suggestCall != null) {
                suggestCall.cancel();
            }

            clearSuggest();
            removeSuggestView();
            currentKeyword = query;
            return;
        }

        // Example: after a request for "ab", a second call with "ab" sends nothing until the
        // keyword is cleared.
        if (query.equals(currentKeyword)) {
            return;
        }

        currentKeyword = query;

        if (suggestCall != null) {
            suggestCall.cancel();
        }

        suggestCall = searchApi.getSuggestList(query);

        suggestCall.enqueue(new ApiCallback() {

            @Override
            public void success(ApiResponse result) {
                SuggestListResponse response = (SuggestListResponse) result;
                super.success(response);
                // The response can arrive after the fragment is detached or its view is destroyed.
                // getString and the views used below need it attached with a live view.
                if (getActivity() == null || !isAdded() || getView() == null) {
                    return;
                }
                // With data, the overlay is attached at most once (guarded by suggestShown) and
                // the adapter content is rebuilt; without data, it behaves like a failure.
                if (response != null && response.getResult().hasData()) {
                    if (suggestView != null && searchContainer != null && !suggestShown) {

                        // Detaches the overlay from any earlier parent first, since addView throws
                        // if the view already has one.
                        if (suggestView.getParent() != null) {
                            ((ViewGroup) suggestView.getParent()).removeView(suggestView);
                        }

                        searchContainer.addView(suggestView);

                        suggestShown = true;
                    }

                    if (suggestAdapter != null) {
                        suggestAdapter.clear();

                        // Built as a title row per non-empty section followed by its entries:
                        // products first with type 1, then authors with type 2.
                        List<SuggestListAdapterItem> suggestItems = new ArrayList<SuggestListAdapterItem>();

                        if (CollectionUtils.isNotEmpty(response.getResult().getProducts())) {
                            suggestItems.add(SuggestListAdapterItem.createTitleItem(
                                    getString(jp.linebd.lbdmanga.R.string.product_title)));
                            // i counts every element, including skipped empty strings, so the
                            // last-item flag compares against the raw list size. Example: for
                            // products ["A","","C"], "C" has i=2, which equals size-1=2, so it is
                            // flagged last; if the final element is empty, no added item gets the
                            // flag.
                            int i = 0;
                            for (String product : response.getResult().getProducts()) {
                                if (!TextUtils.isEmpty(product)) {
                                    suggestItems.add(SuggestListAdapterItem.createItem(
                                            product,
                                            highlightKeyword(query, product),
                                            1,
                                            (i == response.getResult().getProducts().size() - 1)));
                                }
                                i++;
                            }
                        }

                        if (CollectionUtils.isNotEmpty(response.getResult().getAuthors())) {
                            suggestItems.add(SuggestListAdapterItem.createTitleItem(
                                    getString(jp.linebd.lbdmanga.R.string.author_title)));
                            int i = 0;

                            for (String author : response.getResult().getAuthors()) {
                                if (!TextUtils.isEmpty(author)) {
                                    suggestItems.add(SuggestListAdapterItem.createItem(
                                            author,
                                            highlightKeyword(query, author),
                                            2,
                                            (i == response.getResult().getAuthors().size() - 1)));
                                }
                                i++;
                            }
                        }

                        // The adapter was cleared above, so this replaces the whole list rather
                        // than appending to the previous query's rows.
                        suggestAdapter.addAll(suggestItems);
                    }

                } else {
                    clearSuggest();
                    removeSuggestView();
                }
            }

            // Treated like an empty response: the overlay is hidden, and clearSuggest nulls
            // currentKeyword so the same text can be retried.
            @Override
            public void failure(final ApiResponse result) {
                super.failure(result);
                clearSuggest();
                removeSuggestView();
            }
        });
    }

    /**
     * Returns str with each occurrence of every keyword part coloured. Matching runs on normalised
     * copies (full width, hiragana turned into katakana, lower case), while spans are set on the
     * original str at the same indexes, so they line up only when normalisation keeps lengths. Any
     * exception, including an out-of-range span, falls back to Html.fromHtml(str) with no
     * highlight.
     */
    private Spanned highlightKeyword(String keyword, String str) {
        try {
            Spannable wordToSpan;
            if (TextUtils.isEmpty(str) || TextUtils.isEmpty(keyword)) {
                return Html.fromHtml(str);
            }

            String fullKeyword = StringUtil.toFullWidth(keyword);
            String fullString = StringUtil.toFullWidth(str);
            String katakanaKeyword = StringUtil.hiraganaToKatakana(fullKeyword).toLowerCase();
            String katakanaString = StringUtil.hiraganaToKatakana(fullString).toLowerCase();

            katakanaKeyword.replace(" ", "\u3000");
            // Parts are split only on the ideographic space; empty parts from adjacent separators
            // are skipped in the loop below.
            String[] keywords = katakanaKeyword.split("\u3000");

            wordToSpan = new SpannableString(str);

            for (String w : keywords) {
                if (!TextUtils.isEmpty(w) && !"\u3000".equals(w)) {
                    int nextIndex = 0;
                    List<Integer> indexes = new ArrayList<Integer>();

                    // Collects matches that do not overlap, since each search resumes after the
                    // previous match; for example, "aa" in "aaaa" is found at 0 and 2, not at 1.
                    while (nextIndex < katakanaString.length()) {
                        int index = katakanaString.indexOf(w, nextIndex);
                        if (index == -1) {
                            break;
                        }

                        indexes.add(index);
                        nextIndex = index + w.length();
                    }

                    if (CollectionUtils.isNotEmpty(indexes)) {
                        for (int index : indexes) {
                            wordToSpan.setSpan(new ForegroundColorSpan(getResources().getColor(
                                    jp.linebd.lbdmanga.R.color.search_hit_color)), index, index + w.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            return wordToSpan;

        } catch (Exception e) {
            if (AppConfig.debugEnabled) {
                e.printStackTrace();
            }
            return Html.fromHtml(str);
        }

    }

    /**
     * Nulls currentKeyword only when the adapter exists, so before onCreate the keyword is left as
     * is.
     */
    private void clearSuggest() {
        if (suggestAdapter != null) {
            suggestAdapter.clear();
            currentKeyword = null;
        }
    }

    /**
     * Resets suggestShown so that the next successful response attaches the overlay again.
     */
    private void removeSuggestView() {
        if (suggestView != null && searchContainer != null) {
            searchContainer.removeView(suggestView);
            suggestShown = false;
        }
    }


    /**
     * Drops any existing result fragment and the whole child back stack first, so at most one
     * result level is stacked and Back returns to the keyword list.
     */
    final void openSearchResult(SearchWord searchKeyword) {
        removeSearchResult();
        clearSuggest();
        removeSuggestView();
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.serach_content,
                SearchResultListFragment.newInstance(new SearchItem(searchKeyword)),
                SearchResultListFragment.class.getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public final boolean handleBackPressed() {
        // Pops one child level and consumes Back only when the screen counts as resumed;
        // otherwise, or with an empty child stack, the base class decides.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {

            boolean resumed = true;
            // Uses the tab activity's own resumed flag when the host is that activity, and the
            // fragment's isResumed otherwise.
            if (getActivity() instanceof LineMangaBaseTabActivity) {
                resumed = ((LineMangaBaseTabActivity) getActivity()).resumed;
            } else {
                resumed = isResumed();
            }

            if (resumed) {
                try {
                    getChildFragmentManager().popBackStack();
                    removeSuggestView();
                } catch (Exception e) {
                    if (AppConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        }
        return super.handleBackPressed();
    }

    /**
     * Returns whether a result fragment was found; when it is, the fragment is removed and the
     * entire child back stack is popped inclusively.
     */
    public final boolean removeSearchResult() {
        final FragmentManager fm = getChildFragmentManager();
        SearchResultListFragment removedScene = (SearchResultListFragment) fm.findFragmentByTag(SearchResultListFragment.class
                .getSimpleName());
        if (removedScene != null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(removedScene);
            transaction.commitAllowingStateLoss();
            try {
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
                if (AppConfig.debugEnabled) {
                    e.printStackTrace();
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Called by the keyword list child; currentKeyword is updated only when a listener is present,
     * and a null word does nothing.
     */
    @Override
    public final void onSearchWordSelected(SearchWord searchWord) {
        if (searchWord != null) {
            openSearchResult(searchWord);

            if (listener != null) {
                currentKeyword = searchWord.word;
                listener.onSearchWordSelected(searchWord);
            }

        }
    }

    /**
     * Relays touches from the child lists to the host, which onAttach guarantees is set.
     */
    @Override
    public final void onListTouched() {
        listener.onListTouched();
    }

}
