/*
 * Models the periodic top screen's API reply, whose result holds a list of sections keyed by id
 * strings. isValid accepts the reply only when the base checks pass and a result is present.
 * Result.getTags walks the sections, picks those whose id equals the tags constant and whose
 * runtime type is TagSection, and flattens their component tags into one list. Updates is a
 * serializable holder of a weekday type, a date string and a list of books.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.data.Tag;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;
import lombok.Getter;

public class PeriodicTopResponse extends ApiResponse {


	/**
	 * Section id values compared against each section's sectionId; in the shown code getTags
	 * compares against TAGS only.
	 */
	public static final String ADS = "ads";
	public static final String TAGS = "tags";
	public static final String PERIODIC_RANKING = "periodic_ranking";
	public static final String PERIODIC_VISIT_HISTORY = "periodic_visit_history";
	public static final String PERIODIC_NEW_TITLE = "periodic_new_titles";
	public static final String PERIODIC_TOP_BANNERS = "periodic_top_banners";
	public static final String TODAY_UPDATES = "today_updates";

	@Getter
	private Result result;

	@Override
	public boolean isValid() {
		return super.isValid() && result != null;
	}

	@Data
	public static class Result {

		@SerializedName("sections")
		public List<Section> sections;

		/**
		 * Returns null when sections is null or empty, but an empty list when sections exist and
		 * none match, so callers must handle both. Null components and components without a tag
		 * are skipped. For example, one "tags" TagSection with components [tag A, null, component
		 * whose tag is null] gives [A].
		 */
		public List<Tag> getTags() {
			if (CollectionUtils.isEmpty(sections)){
				return null;
			}
			List<Tag> tags = new ArrayList<>();
			for(Section section : sections) {
				if (section != null && TAGS.equals(section.sectionId) && section instanceof TagSection) {
					TagSection tagSection = (TagSection)section;
					if (!CollectionUtils.isEmpty(tagSection.getComponents())) {
						for (TagSection.Component component : tagSection.getComponents()) {
							if (component != null && component.getTag() != null) {
								tags.add(component.getTag());
							}
						}
					}
				}
			}
			return tags;
		}
	}

	@Data
	public static class Updates implements Serializable {

		/**
		 * Fixed so that serialized Updates instances stay readable while the class shape is
		 * unchanged.
		 */
		private static final long serialVersionUID = -8704446936221205296L;
		@SerializedName("week_day_type")
		private int weekDayType;
		@SerializedName("week_date")
		private String weekDate;
		private List<BookDTO> items;
	}

}
