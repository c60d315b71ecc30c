/*
 * Payload of the subscription list: every subscribed book, the new episode count and the books
 * with new episodes. The has-methods treat null and empty lists alike. newEpisodeCount is a
 * separate server value and is not derived from the list size.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionListResult$Result  {

	@SerializedName(value = "all_lists")
	private List<BookDTO> allLists;

	@SerializedName(value = "new_episode_count")
	private int newEpisodeCount;

	/**
	 * Package-private; SubscriptionListResult.isValid reads this field directly.
	 */
	@SerializedName(value = "new_episode_lists")
	List<BookDTO> newEpisodeLists;
	
	public List<BookDTO> getAllLists() {
		return this.allLists;
	}
	
	public int getNewEpisodeCount() {
		return this.newEpisodeCount;
	}

	public List<BookDTO> getNewEpisodeLists() {
		return this.newEpisodeLists;
	}

	public boolean hasAllLists() {
		return this.allLists != null && this.allLists.size() > 0;
	}

	public boolean hasNewEpisodeItems() {
		return this.newEpisodeLists != null && this.newEpisodeLists.size() > 0;
	}
	
}
