/*
 * Payload holding only the new episode count and the list of books with new episodes, which
 * getNewEpisodeItems returns. hasNewEpisodeLists treats null and empty alike. The field is
 * package-private so the owning result can check it.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionNewEpisodeListResult$Result  {
	
	@SerializedName(value = "new_episode_count")
	private int newEpisodeCount;

	@SerializedName(value="new_episode_lists")
    List<BookDTO> newEpisodeLists;

	public int getNewEpisodeCount() {
		return this.newEpisodeCount;
	}

	public List<BookDTO> getNewEpisodeItems() {
		return this.newEpisodeLists;
	}
	
	public boolean hasNewEpisodeLists() {
		return this.newEpisodeLists != null && this.newEpisodeLists.size() > 0;
	}
	
}
