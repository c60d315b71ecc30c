/*
 * Holds the reply to the subscription list calls. Result carries the new-episode count, the
 * new-episode books and the subscribed books, on top of the paging fields from BasePagingResult.
 * Lombok's @Getter generates the accessors that toString, equals and hashCode call. The response
 * counts as valid only when the base check passes and result is non-null.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.BookDTO;
import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.Getter;

public final class SubscriptionListResponse extends ApiResponse {
  /**
   * Final and set only through the constructor, so a response never swaps its result after
   * creation.
   */
  private final Result result;

  public SubscriptionListResponse(Result result) {
    this.result = result;
  }

  @Override
  public String toString() {
    return "SubscriptionListResponse(result=" + getResult() + ")";
  }

  @Override
  public boolean canEqual(Object o) {
    return o instanceof SubscriptionListResponse;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof SubscriptionListResponse)) return false;
    SubscriptionListResponse other = (SubscriptionListResponse) o;
    if (!other.canEqual(this)) return false;
    Result thisResult = getResult();
    Result otherResult = other.getResult();
    return thisResult == null ? otherResult == null : thisResult.equals(otherResult);
  }

  @Override
  public int hashCode() {
    Result thisResult = getResult();
    // A null result hashes to 59.
    return 59 + (thisResult == null ? 0 : thisResult.hashCode());
  }

  public Result getResult() {
    return result;
  }

  @Override
  public boolean isValid() {
    return super.isValid() && result != null;
  }

  @Getter
  public static final class Result extends BasePagingResult {
    /**
     * Maps JSON keys to fields; subscriptions has no annotation, so it binds by its field name
     * unless the Gson setup applies a naming policy.
     */
    @SerializedName(value = "new_episode_count")
    private final int newEpisodeCount;
    @SerializedName(value = "new_episode_list")
    private final List<BookDTO> newEpisodeLists;
    private final List<BookDTO> subscriptions;

    public Result(int newEpisodeCount, List<BookDTO> newEpisodeLists, List<BookDTO> subscriptions) {
      this.newEpisodeCount = newEpisodeCount;
      this.newEpisodeLists = newEpisodeLists;
      this.subscriptions = subscriptions;
    }

    @Override
    public String toString() {
      return "SubscriptionListResponse.Result(newEpisodeCount=" + getNewEpisodeCount()
          + ", newEpisodeLists=" + getNewEpisodeLists() + ", subscriptions=" + getSubscriptions() + ")";
    }

    @Override
    protected boolean canEqual(Object o) {
      return o instanceof Result;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof Result)) return false;
      Result other = (Result) o;
      if (!other.canEqual(this)) return false;
      // The count is compared first as a cheap primitive check; the lists then treat null as equal
      // only to null. Paging fields inherited from BasePagingResult are not compared, so two pages
      // with equal lists count as equal.
      if (getNewEpisodeCount() != other.getNewEpisodeCount()) return false;
      List<BookDTO> thisNewEpisodeLists = getNewEpisodeLists();
      List<BookDTO> otherNewEpisodeLists = other.getNewEpisodeLists();
      if (thisNewEpisodeLists == null ? otherNewEpisodeLists != null
          : !thisNewEpisodeLists.equals(otherNewEpisodeLists)) return false;
      List<BookDTO> thisSubscriptions = getSubscriptions();
      List<BookDTO> otherSubscriptions = other.getSubscriptions();
      return thisSubscriptions == null ? otherSubscriptions == null
          : thisSubscriptions.equals(otherSubscriptions);
    }

    @Override
    public int hashCode() {
      // Example: count 3 with both lists null gives 62, then 62*59 = 3658, then 3658*59 = 215822.
      int hash = 59 + getNewEpisodeCount();
      List<BookDTO> thisNewEpisodeLists = getNewEpisodeLists();
      hash = hash * 59 + (thisNewEpisodeLists == null ? 0 : thisNewEpisodeLists.hashCode());
      List<BookDTO> thisSubscriptions = getSubscriptions();
      return hash * 59 + (thisSubscriptions == null ? 0 : thisSubscriptions.hashCode());
    }
  }

}
