/*
 * Holds the home feed reply, whose result is a list of sections filled in by Gson, and adds
 * helpers that read or replace the data of sections picked by their section id string.
 * getItemRecommendList gathers the items of sections with the item_recommend_list id, and
 * setItemRecommendList and setBookVisitHistory write a list loaded by another request back into
 * the matching sections. A section is only touched when its id matches and it is an instance of
 * the expected subclass. The reply counts as valid only when the base check passes and a result is
 * present.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.ItemRecommendList;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class HomeResponse extends ApiResponse {
	/**
	 * Values compared against Section.sectionId; in this class only ITEM_RECOMMEND_LIST and
	 * BOOK_VISIT_HISTORY are used by the helpers below.
	 */
	public static final String BOOK_WEEKLY_RANKING = "book_weekly_ranking";
	public static final String PERSONAL_RECENT_LIST = "personal_recent_list";
	public static final String BOOK_VISIT_HISTORY = "book_visit_history";
	public static final String CAMPAIGN_RECOMMEND = "campaign_recommend";
	public static final String CAMPAIGN_WEEKLY_RANKING = "campaign_weekly_ranking";
	public static final String CAMPAIGN_RANKING = "campaign_ranking";
	public static final String PERIODIC_RECOMMEND = "periodic_recommend";
	public final static String ADS = "ads";
	public final static String HOME_TOP_BANNERS = "home_top_banners";
	public static final String PERIODIC2_DAILY_RANKING = "periodic2_daily_ranking";
	public static final String TAGS = "tags";
	public final static String ITEM_RECOMMEND_LIST = "item_recommend_list";
	public static final String RECOMMEND_LIST = "recommend_list";
	// Data
	private Result result;

    public boolean hasResult() {
		return result != null;
	}

    @Override
    public boolean isValid() {
        return super.isValid() && hasResult();
    }

    @Data
    public static class Result {
        @SerializedName("sections")
        List<Section> sections;

        public List<ItemRecommendList> getItemRecommendList(){
            // A null or empty sections list gives null rather than an empty list, while a feed
            // that has sections but no matching one gives an empty list, so callers must handle
            // both.
            if (CollectionUtils.isEmpty(sections)){
                return null;
            }

            List<ItemRecommendList> itemRecommendLists = new ArrayList<>();
            for (Section section : sections) {
                // Both the id and the runtime type must match, so a section with this id but
                // another subclass is skipped; null entries in the list are passed over.
                if (section != null && ITEM_RECOMMEND_LIST.equals(section.sectionId) && section instanceof RecommendListSection) {
                    RecommendListSection recommendListSection = (RecommendListSection) section;
                    if (!CollectionUtils.isEmpty(recommendListSection.getComponents())) {
                        for (RecommendListSection.Component component : recommendListSection.getComponents() ) {
                            if (!CollectionUtils.isEmpty(component.getItems())) {
                                // Items from every component of every matching section are joined
                                // in order; for example, two components holding 3 and 2 items give
                                // a list of 5.
                                itemRecommendLists.addAll(component.getItems());
                            }
                        }
                    }
                }
            }

            return itemRecommendLists;
        }

        public void setItemRecommendList(List<ItemRecommendList> itemRecommendLists){
            // Nothing is written when the new list is null or empty or there are no sections, so
            // an empty list can never clear items that are already there.
            if (CollectionUtils.isEmpty(itemRecommendLists) || CollectionUtils.isEmpty(sections)){
                return;
            }


            for (Section section : sections) {
                if (section != null && ITEM_RECOMMEND_LIST.equals(section.sectionId) && section instanceof RecommendListSection) {
                    RecommendListSection recommendListSection = (RecommendListSection) section;
                    if (!CollectionUtils.isEmpty(recommendListSection.getComponents())) {
                        // Only the first component is replaced, and any later components keep
                        // their old items, so a later getItemRecommendList returns those items as
                        // well as the new ones.
                        recommendListSection.getComponents().get(0).setItems(itemRecommendLists);
                    } else {
                        // A section with no components gets one new component holding the list, so
                        // its data is not dropped.
                        RecommendListSection.Component component = new RecommendListSection.Component();
                        component.setItems(itemRecommendLists);
                        List<RecommendListSection.Component> components = new ArrayList<>();
                        components.add(component);
                        recommendListSection.setComponents(components);
                    }
                }
            }
        }

        /**
         * Follows the same replace-or-create steps as setItemRecommendList, but for sections with
         * the book_visit_history id that are BookDtoSection instances.
         */
        public void setBookVisitHistory(List<BookDTO> bookDTOs) {
            if (CollectionUtils.isEmpty(bookDTOs) || CollectionUtils.isEmpty(sections)){
                return;
            }

            for (Section section : sections) {
                if (section != null && BOOK_VISIT_HISTORY.equals(section.sectionId) && section instanceof BookDtoSection) {
                    BookDtoSection bookDtos = (BookDtoSection) section;
                    if (!CollectionUtils.isEmpty(bookDtos.getComponents())) {
                        // As above, only the first component's books are replaced; any other
                        // components keep their books.
                        bookDtos.getComponents().get(0).setBookDTOs(bookDTOs);
                    } else {
                        List<BookDtoSection.Component> components = new ArrayList<>();
                        BookDtoSection.Component component = new BookDtoSection.Component();
                        component.setBookDTOs(bookDTOs);
                        components.add(component);
                        bookDtos.setComponents(components);
                    }
                }
            }
        }
    }
}
