/*
 * Gson-mapped API response for one indies product: the product, a page of its books, event tags
 * and the reader's last-read volume. isValid accepts it only when the base ApiResponse check
 * passes and a result is present, so getResult() is non-null once validation succeeds. Result also
 * works out which grid row holds the last-read volume.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Data;

public class IndiesProductResult extends ApiResponse {

    private Result result;

    public Result getResult() {
        return result;
    }

    public boolean hasResult() {
        return result != null;
    }

    @Override
    public boolean isValid() {
        if (super.isValid() == false) {
            return false;
        }
        if (hasResult() == false) {
            return false;
        }

        return true;
    }

    @Data
    public static class Result {
        @SerializedName("distribution_region")
        private boolean distributionRegion = true;

        private IndiesProduct product;

        private List<IndiesBook> books;

        @SerializedName("book_has_next")
        private boolean bookHasNext;

        @SerializedName("max_episode_volume")
        private int maxEpisodeVolume;

        @SerializedName("indies_event_tags")
        private List<IndiesEventTag> indiesEventTags;

        @SerializedName("last_read_volume")
        public Integer lastReadVolume;

        @SerializedName("all_active_book_volumes")
        public List<Integer> allActiveBookVolumes;

        public boolean hasProducts() {
            return product != null;
        }

        public boolean hasBooks() {
            // An empty list counts as no books, the same as null.
            return books != null && books.size() > 0;
        }

        public Integer getLastReadVolume() {
            return lastReadVolume;
        }

        public List<Integer> getAllActiveBookVolumes() {
            return allActiveBookVolumes;
        }

        public int getActiveBookCount() {
            if (allActiveBookVolumes == null) {
                return 0;
            } else {
                return allActiveBookVolumes.size();
            }
        }

        /**
         * Returns the row of the last read volume in a grid with the given number of columns,
         * walking the volumes backwards when rtl is set.
         */
        public int getLastReadIndex(int cols, boolean rtl) {
            if (CollectionUtils.isEmpty(allActiveBookVolumes)) {
                return 0;
            }

            int row = 0;
            int col = 0;
            // A list that fits in one row always yields row 0, whatever was read.
            if (allActiveBookVolumes.size() <= cols) {
                return 0;
            }
            // Each step counts one volume that comes before the match in reading order, and col
            // wraps into the next row at cols, so row ends as the match position divided by cols.
            // With cols 3, volumes 1..7 and last read 5, forward order counts four and returns row
            // 1, while rtl counts only 7 and 6 and returns row 0.
            if (rtl) {
                for (int idx = allActiveBookVolumes.size() - 1; idx >= 0; --idx) {
                    Integer volume = allActiveBookVolumes.get(idx);
                    // Null entries and a null lastReadVolume never match but are still counted, so
                    // with no match the whole list is walked and the result is size / cols: row 2
                    // for seven volumes in three columns.
                    if (volume != null && lastReadVolume != null) {
                        if (volume.intValue() == lastReadVolume.intValue()) {
                            break;
                        }
                    }

                    ++col;
                    if (col >= cols) {
                        col = 0;
                        ++row;
                    }
                }
            } else {
                for (Integer volume : allActiveBookVolumes) {
                    if (volume != null && lastReadVolume != null) {
                        if (volume.intValue() == lastReadVolume.intValue()) {
                            break;
                        }
                    }

                    ++col;
                    if (col >= cols) {
                        col = 0;
                        ++row;
                    }
                }
            }

            return row;
        }
    }

    @Data
    public static class IndiesEventTag {
        private int id;

        @SerializedName("event_name")
        private String eventName;

        @SerializedName("web_url")
        private String eventUrl;

        @SerializedName("tag_id")
        private String tagId;
    }
}
