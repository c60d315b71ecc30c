/*
 * Shows one paged list of books, chosen by the "type" string in the argument Bundle. The static
 * factories fill that Bundle with the type and any tag id and name, ranking genre or gender, and
 * onCreate turns the string back into a TYPE. loadBooks asks one of three APIs for the page after
 * the current one and hands the reply to one of three callbacks. Each callback clears isLoading,
 * hides the progress view, stores the server's page and hasMore in the shared base-class fields,
 * and passes the items to showBooks. The remaining overrides switch on the same type to pick the
 * title, header and layout flags, and the analytics keys.
 */
package jp.quatenex.linemanga.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.api.IndiesApi;
import jp.quatenex.linemanga.android.api.PeriodicApi;
import jp.quatenex.linemanga.android.api.PeriodicBookListResponse;
import jp.quatenex.linemanga.android.api.TagApi;
import jp.quatenex.linemanga.android.api.TagItemListResponse;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.IndiesProduct;
import jp.quatenex.linemanga.android.data.IndiesProductListResult;
import jp.quatenex.linemanga.android.data.RankingGenre;
import jp.quatenex.linemanga.android.network.ApiResponse;
import jp.quatenex.linemanga.android.network.DefaultErrorApiCallback;
import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.LineAnalyticsUtil;
import jp.quatenex.linemanga.android.utils.ParameterUtil;

public class PeriodicListFragment extends BasePeriodicListFragment {
    /**
     * Null until onCreate reads the arguments, which is why the overrides below check it before
     * switching on it.
     */
    private TYPE type;
    private IndiesApi indiesApi = LineManga.createApi(IndiesApi.class);
    private PeriodicApi periodicApi = LineManga.createApi(PeriodicApi.class);
    private TagApi tagApi = LineManga.createApi(TagApi.class);

    /**
     * The indies API returns IndiesProduct entries rather than book entries, so this callback
     * converts each one with BookDTO.getBookDTO before handing the list to showBooks.
     */
    private DefaultErrorApiCallback<IndiesProductListResult> indiesCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse apiResponse) {
            IndiesProductListResult indiesProductListResult = (IndiesProductListResult) apiResponse;
            super.success(indiesProductListResult);
            // The loading flag and progress view are reset before the attachment check, so a reply
            // that arrives after the fragment has left its activity still lets a later loadBooks
            // run.
            PeriodicListFragment.this.isLoading = false;
            PeriodicListFragment.this.hideProgress();
            // Replies can arrive after the fragment is detached; the UI updates below are skipped
            // then.
            if (PeriodicListFragment.this.getActivity() == null || !PeriodicListFragment.this.isAdded()) {
                return;
            }
            // The page number comes from the server rather than a local counter, so the next
            // loadBooks asks for the returned page plus one.
            PeriodicListFragment.this.page = indiesProductListResult.getResult().getPage();
            PeriodicListFragment.this.hasMore = indiesProductListResult.getResult().isHasNext();
            ArrayList<IndiesProduct> products = indiesProductListResult.getResult().getProducts();
            ArrayList arrayList = new ArrayList();
            for (IndiesProduct indiesProduct : products) {
                arrayList.add(BookDTO.getBookDTO(indiesProduct));
            }
            PeriodicListFragment.this.showBooks(arrayList);
        }

        @Override
        public void failure(ApiResponse apiResponse) {
            // On failure page and hasMore stay as they were, so the next loadBooks asks for the
            // same page again.
            super.failure(apiResponse);
            PeriodicListFragment.this.isLoading = false;
            PeriodicListFragment.this.hideProgress();
        }
    };

    /**
     * Shared by PERIODIC_NEW, PERIODIC_RANKING and READ_HISTORY, whose replies already hold book
     * items.
     */
    private DefaultErrorApiCallback<PeriodicBookListResponse> periodicCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse apiResponse) {
            PeriodicBookListResponse periodicBookListResponse = (PeriodicBookListResponse) apiResponse;
            super.success(periodicBookListResponse);
            PeriodicListFragment.this.isLoading = false;
            PeriodicListFragment.this.hideProgress();
            if (PeriodicListFragment.this.getActivity() == null || !PeriodicListFragment.this.isAdded()) {
                return;
            }
            PeriodicListFragment.this.page = periodicBookListResponse.getResult().getPage();
            PeriodicListFragment.this.hasMore = periodicBookListResponse.getResult().isHasNext();
            PeriodicListFragment.this.showBooks(periodicBookListResponse.getResult().getItems());
        }

        @Override
        public void failure(ApiResponse apiResponse) {
            super.failure(apiResponse);
            PeriodicListFragment.this.isLoading = false;
            PeriodicListFragment.this.hideProgress();
        }
    };

    /**
     * Shared by both tag types; besides the items, it can update the title and the base-class tag
     * from the reply.
     */
    private DefaultErrorApiCallback<TagItemListResponse> tagCallback = new DefaultErrorApiCallback() {
        @Override
        public void success(ApiResponse apiResponse) {
            TagItemListResponse tagItemListResponse = (TagItemListResponse) apiResponse;
            super.success(tagItemListResponse);
            PeriodicListFragment.this.isLoading = false;
            PeriodicListFragment.this.hideProgress();
            if (PeriodicListFragment.this.getActivity() == null || !PeriodicListFragment.this.isAdded()) {
                return;
            }
            PeriodicListFragment.this.page = tagItemListResponse.getResult().getPage();
            PeriodicListFragment.this.hasMore = tagItemListResponse.getResult().isHasNext();
            String name = tagItemListResponse.getResult().getTag() != null ? tagItemListResponse.getResult().getTag().getName() : null;
            if (!TextUtils.isEmpty(name)) {
                // Writing the server's name back into the arguments makes getTitle and the
                // setTitle call in the next loadBooks use it instead of the name given to the
                // factory.
                PeriodicListFragment.this.getArguments().putString("tag_name", name);
                PeriodicListFragment.this.setTitle(name);
            }
            TagItemListResponse.Tag tag = tagItemListResponse.getResult().getTag();
            // The tag is stored only when it has a banner image URL; otherwise the field keeps
            // whatever value it had.
            if (tag != null && !TextUtils.isEmpty(tag.getBannerImageUrl())) {
                PeriodicListFragment.this.tag = tag;
            }
            PeriodicListFragment.this.showBooks(tagItemListResponse.getResult().getItems());
        }

        @Override
        public void failure(ApiResponse apiResponse) {
            super.failure(apiResponse);
            PeriodicListFragment.this.isLoading = false;
            PeriodicListFragment.this.hideProgress();
        }
    };

    /**
     * typeKey is the analytics category and screen name; listKey is the analytics id, which is
     * empty for every constant except PERIODIC_TAG. The constructor takes typeKey first, in the
     * opposite order to the field declarations.
     */
    public enum TYPE {
        PERIODIC_NEW("periodic_new", ""),
        PERIODIC_RANKING("periodic_ranking", ""),
        PERIODIC_TAG("custom_tag_periodic", "custom_tag_periodic_list"),
        INDIES_RANKING("indies_ranking", ""),
        INDIES_HEATING_UP("indies_heatingup", ""),
        INDIES_RECENT("indies_new", ""),
        INDIES_UPDATE("indies_update", ""),
        INDIES_TAG("custom_tag_indies", ""),
        READ_HISTORY("periodic_history", "");

        String listKey;
        String typeKey;

        TYPE(String typeKey, String listKey) {
            this.typeKey = typeKey;
            this.listKey = listKey;
        }
    }

    public static PeriodicListFragment createReadHistory() {
        return createFragment(TYPE.READ_HISTORY);
    }

    public static PeriodicListFragment createIndiesRecent() {
        return createFragment(TYPE.INDIES_RECENT);
    }

    public static PeriodicListFragment createIndiesUpdate() {
        return createFragment(TYPE.INDIES_UPDATE);
    }

    public static PeriodicListFragment createIndiesHeatingUp() {
        return createFragment(TYPE.INDIES_HEATING_UP);
    }

    /**
     * Sets only the type, for lists that need no other arguments; PERIODIC_NEW lists are built
     * instead by the pager adapter in PeriodicNewBookFragment, which also sets gender and in_tab.
     */
    private static PeriodicListFragment createFragment(TYPE type) {
        PeriodicListFragment periodicListFragment = new PeriodicListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type.name());
        periodicListFragment.setArguments(bundle);
        return periodicListFragment;
    }

    public static PeriodicListFragment createPeriodicTag(String tagId, String tagName) {
        PeriodicListFragment periodicListFragment = new PeriodicListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", TYPE.PERIODIC_TAG.name());
        bundle.putString("tag_id", tagId);
        bundle.putString("tag_name", tagName);
        periodicListFragment.setArguments(bundle);
        return periodicListFragment;
    }

    public static PeriodicListFragment createIndiesTag(String tagId, String tagName) {
        PeriodicListFragment periodicListFragment = new PeriodicListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", TYPE.INDIES_TAG.name());
        bundle.putString("tag_id", tagId);
        bundle.putString("tag_name", tagName);
        periodicListFragment.setArguments(bundle);
        return periodicListFragment;
    }

    /**
     * i is stored as "gender"; createParamBuilder maps 1 to male, 2 to female and any other value
     * to all.
     */
    public static PeriodicListFragment createPeriodicRanking(RankingGenre rankingGenre, int i) {
        PeriodicListFragment periodicListFragment = new PeriodicListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", TYPE.PERIODIC_RANKING.name());
        bundle.putInt("gender", i);
        bundle.putSerializable("genre", rankingGenre);
        periodicListFragment.setArguments(bundle);
        return periodicListFragment;
    }

    public static PeriodicListFragment createIndiesRanking(RankingGenre rankingGenre) {
        PeriodicListFragment periodicListFragment = new PeriodicListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", TYPE.INDIES_RANKING.name());
        bundle.putSerializable("genre", rankingGenre);
        periodicListFragment.setArguments(bundle);
        return periodicListFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // valueOf throws if the string names no constant or is missing; every factory here
            // stores a valid name.
            this.type = TYPE.valueOf(arguments.getString("type"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screen tracking is skipped for both ranking types and for a PERIODIC_NEW list inside the
        // tab pager, where the parent reports the tab through trackTabSelected.
        boolean hasExtraSpaceHeader = hasExtraSpaceHeader();
        if (!hasExtraSpaceHeader) {
            LineAnalyticsUtil.trackScreenWithParams(this.type.typeKey, createParamBuilder().params);
        }
    }

    @Override
    protected final LineAnalyticsUtil.ParamBuilder createParamBuilder() {
        LineAnalyticsUtil.ParamBuilder paramBuilder = new LineAnalyticsUtil.ParamBuilder();
        if (this.type == null || getArguments() == null) {
            return paramBuilder;
        }
        try {
            String genderName = "all";
            // getInt returns 0 when no gender was stored, which leaves "all"; for example, gender
            // 2 gives "female".
            int i = getArguments().getInt("gender");
            if (1 == i) {
                genderName = "male";
            } else if (2 == i) {
                genderName = "female";
            }
            // Types not listed here return an empty builder.
            switch (this.type) {
                case PERIODIC_NEW:
                    paramBuilder.put("tab_name", genderName);
                    break;
                case PERIODIC_RANKING:
                    // getRankingGenre returns null when no genre was stored; reading id then
                    // throws, and the catch below returns the builder as it is.
                    paramBuilder.put("genre_id", getRankingGenre().id);
                    break;
                case INDIES_RANKING:
                    paramBuilder.put("genre_id", getRankingGenre().id);
                    break;
                case INDIES_TAG:
                    paramBuilder.setTagId(getArguments().getString("tag_id", null));
                    break;
                case PERIODIC_TAG:
                    paramBuilder.setTagId(getArguments().getString("tag_id", null));
                    break;
            }
            return paramBuilder;
        } catch (Exception e) {
            if (!AppConfig.debugEnabled) {
                return paramBuilder;
            }
            e.printStackTrace();
            return paramBuilder;
        }
    }

    public final RankingGenre getRankingGenre() {
        // Returns null when no "genre" was stored.
        return (RankingGenre) getArguments().getSerializable("genre");
    }

    @Override
    protected final void loadBooks() {
        // isLoading stops overlapping requests while one is in flight; each callback clears it on
        // success or failure.
        if (this.type == null || this.isLoading) {
            return;
        }
        this.isLoading = true;
        if (this.progressView != null) {
            this.progressView.setVisibility(View.VISIBLE);
        }
        // The gender is read for every type but only the PERIODIC_NEW request sends it.
        int i = getArguments().getInt("gender");
        // For example, after a reply with page 2, this requests page 3.
        int nextPage = this.page + 1;
        switch (this.type) {
            case PERIODIC_NEW:
                this.periodicApi.getPeriodicRecentList(nextPage, i).enqueue(this.periodicCallback);
                return;
            case PERIODIC_RANKING:
                RankingGenre rankingGenre = (RankingGenre) getArguments().getSerializable("genre");
                // Ranking lists need the genre set by createPeriodicRanking or
                // createIndiesRanking; without it no request is sent.
                if (rankingGenre == null) {
                    return;
                }
                this.periodicApi.getDailyRankingList(nextPage, rankingGenre.id).enqueue(this.periodicCallback);
                return;
            case INDIES_RANKING:
                RankingGenre indiesRankingGenre = (RankingGenre) getArguments().getSerializable("genre");
                if (indiesRankingGenre == null) {
                    return;
                }
                this.indiesApi.getProductRanking(indiesRankingGenre.id, nextPage).enqueue(this.indiesCallback);
                return;
            case INDIES_RECENT:
                this.indiesApi.getProductRecentList(nextPage).enqueue(this.indiesCallback);
                return;
            case INDIES_UPDATE:
                this.indiesApi.getProductUpdateList(nextPage).enqueue(this.indiesCallback);
                return;
            case INDIES_HEATING_UP:
                this.indiesApi.getProductHeatingUpRankingList(nextPage).enqueue(this.indiesCallback);
                return;
            case PERIODIC_TAG:
                String periodicTagId = getArguments().getString("tag_id");
                // The title is taken from the tag_name argument on each page request; tagCallback
                // may have replaced it with the server's name.
                setTitle(getArguments().getString("tag_name"));
                this.tagApi.getPeriodicProductList(periodicTagId, nextPage).enqueue(this.tagCallback);
                return;
            case INDIES_TAG:
                String indiesTagId = getArguments().getString("tag_id");
                setTitle(getArguments().getString("tag_name"));
                this.tagApi.getIndiesProductList(indiesTagId, nextPage).enqueue(this.tagCallback);
                return;
            case READ_HISTORY:
                // The history endpoint takes the page as a parameter map built by ParameterUtil
                // rather than as a plain int.
                HashMap<String, String> pageParams = ParameterUtil.pageParams(nextPage);
                this.periodicApi.getPeriodicVisitHistory(pageParams).enqueue(this.periodicCallback);
                return;
            default:
                return;
        }
    }

    @Override
    protected final boolean hasHeaderSection() {
        if (this.type == null) {
            return false;
        }
        switch (this.type) {
            case PERIODIC_RANKING:
                return true;
            case INDIES_RANKING:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected final boolean hasExtraSpaceHeader() {
        if (this.type == null) {
            return false;
        }
        switch (this.type) {
            case PERIODIC_NEW:
                return getArguments().getBoolean("in_tab", false);
            case PERIODIC_RANKING:
                return true;
            case INDIES_RANKING:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected final boolean isSpecialLayout() {
        if (this.type == null) {
            return false;
        }
        switch (this.type) {
            case PERIODIC_RANKING:
                return true;
            case INDIES_RANKING:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected final String getTitle() {
        if (this.type == null) {
            return null;
        }
        switch (this.type) {
            case PERIODIC_RANKING:
                return getString(R.string.ranking);
            case INDIES_RANKING:
                return getString(R.string.ranking);
            case READ_HISTORY:
                return getString(R.string.periodic_read_history);
            case INDIES_HEATING_UP:
                return getString(R.string.heatingup_order);
            case INDIES_UPDATE:
                return getString(R.string.update_order);
            case INDIES_RECENT:
                return getString(R.string.new_arrival);
            case PERIODIC_TAG:
                // Reflects the server's tag name once tagCallback has written it into the
                // arguments.
                return getArguments().getString("tag_name");
            case INDIES_TAG:
                return getArguments().getString("tag_name");
            default:
                return null;
        }
    }

    @Override
    protected final String getAnalyticsCategory() {
        if (this.type == null) {
            return null;
        }
        return this.type.typeKey;
    }

    @Override
    protected final String getAnalyticsId() {
        if (this.type == null) {
            return null;
        }
        // Empty for all types except PERIODIC_TAG.
        return this.type.listKey;
    }
}
