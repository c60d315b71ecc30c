/*
 * Models the response for a periodic product: Gson fills Result with the product, its first book,
 * books, related and recommended books, permit time bounds and the active volume numbers. isValid
 * rejects the response unless the superclass check passes and a result with a product exists. A
 * product reporting hasDistributed() must also come with books. getLastReadIndex combines
 * allActiveBookVolumes with lastReadVolume to find which page of the paged volume list holds the
 * last read entry. Result and the outer class compare and hash by content, using the same fields
 * in equals and hashCode.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.network.ApiResponse;

public class PeriodicProductResult extends ApiResponse {
    /**
     * Bound from the result key by field name; the outer equals and hashCode look only at this
     * field, not at anything from the superclass.
     */
    private Result result;

    public static class Result {
        /**
         * Volume numbers in list order; getLastReadIndex and getActiveBookCount read this list,
         * and both treat null as having no volumes.
         */
        @SerializedName("all_active_book_volumes")
        public List<Integer> allActiveBookVolumes;
        @SerializedName("book_has_next")
        private boolean bookHasNext;
        private List<BookDTO> books;
        @SerializedName("campaign_text")
        public String campaignText;
        /**
         * Gson builds Result through its no-argument constructor, so when distribution_region is
         * missing this initializer's true remains instead of false.
         */
        @SerializedName("distribution_region")
        private boolean distributionRegion = true;
        @SerializedName("first_book")
        private Book firstBook;
        /**
         * Boxed, so a missing last_read_volume stays null; getLastReadIndex then finds no matching
         * entry.
         */
        @SerializedName("last_read_volume")
        public Integer lastReadVolume;
        @SerializedName("max_episode_volume")
        private int maxEpisodeVolume;
        @SerializedName("permit_end_of_last_volume")
        public long permitEndOfLastVolume;
        @SerializedName("permit_start_of_first_volume")
        public long permitStartOfFirstVolume;
        private Product product;
        private List<BookDTO> recommends;
        private List<BookDTO> relateds;
        @SerializedName("show_permit_end")
        public boolean showPermitEnd;

        public void setAllActiveBookVolumes(List<Integer> allActiveBookVolumes) {
            this.allActiveBookVolumes = allActiveBookVolumes;
        }

        public void setBookHasNext(boolean bookHasNext) {
            this.bookHasNext = bookHasNext;
        }

        public void setBooks(List<BookDTO> books) {
            this.books = books;
        }

        public void setCampaignText(String campaignText) {
            this.campaignText = campaignText;
        }

        public void setDistributionRegion(boolean distributionRegion) {
            this.distributionRegion = distributionRegion;
        }

        public void setFirstBook(Book firstBook) {
            this.firstBook = firstBook;
        }

        public void setLastReadVolume(Integer lastReadVolume) {
            this.lastReadVolume = lastReadVolume;
        }

        public void setMaxEpisodeVolume(int maxEpisodeVolume) {
            this.maxEpisodeVolume = maxEpisodeVolume;
        }

        public void setPermitEndOfLastVolume(long permitEndOfLastVolume) {
            this.permitEndOfLastVolume = permitEndOfLastVolume;
        }

        public void setPermitStartOfFirstVolume(long permitStartOfFirstVolume) {
            this.permitStartOfFirstVolume = permitStartOfFirstVolume;
        }

        public void setProduct(Product product) {
            this.product = product;
        }

        public void setRecommends(List<BookDTO> recommends) {
            this.recommends = recommends;
        }

        public void setRelateds(List<BookDTO> relateds) {
            this.relateds = relateds;
        }

        public void setShowPermitEnd(boolean showPermitEnd) {
            this.showPermitEnd = showPermitEnd;
        }

        public String toString() {
            return "PeriodicProductResult.Result(product=" + getProduct() + ", firstBook=" + getFirstBook() + ", books=" + getBooks() + ", relateds=" + getRelateds() + ", recommends=" + getRecommends() + ", bookHasNext=" + isBookHasNext() + ", distributionRegion=" + isDistributionRegion() + ", maxEpisodeVolume=" + getMaxEpisodeVolume() + ", permitEndOfLastVolume=" + getPermitEndOfLastVolume() + ", permitStartOfFirstVolume=" + getPermitStartOfFirstVolume() + ", showPermitEnd=" + isShowPermitEnd() + ", campaignText=" + getCampaignText() + ", lastReadVolume=" + getLastReadVolume() + ", allActiveBookVolumes=" + getAllActiveBookVolumes() + ")";
        }

        protected boolean canEqual(Object other) {
            return other instanceof Result;
        }

        /**
         * Reference fields are checked first, then the primitive fields in one combined test, then
         * the remaining string and lists; the fourteen fields compared here are the same fourteen
         * hashed in hashCode.
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Result)) {
                return false;
            }
            Result other = (Result) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Product this$product = getProduct();
            Product other$product = other.getProduct();
            if (this$product == null) {
                if (other$product != null) {
                    return false;
                }
            } else if (!this$product.equals(other$product)) {
                return false;
            }
            Book this$firstBook = getFirstBook();
            Book other$firstBook = other.getFirstBook();
            if (this$firstBook == null) {
                if (other$firstBook != null) {
                    return false;
                }
            } else if (!this$firstBook.equals(other$firstBook)) {
                return false;
            }
            List<BookDTO> this$books = getBooks();
            List<BookDTO> other$books = other.getBooks();
            if (this$books == null) {
                if (other$books != null) {
                    return false;
                }
            } else if (!this$books.equals(other$books)) {
                return false;
            }
            List<BookDTO> this$relateds = getRelateds();
            List<BookDTO> other$relateds = other.getRelateds();
            if (this$relateds == null) {
                if (other$relateds != null) {
                    return false;
                }
            } else if (!this$relateds.equals(other$relateds)) {
                return false;
            }
            List<BookDTO> this$recommends = getRecommends();
            List<BookDTO> other$recommends = other.getRecommends();
            if (this$recommends == null) {
                if (other$recommends != null) {
                    return false;
                }
            } else if (!this$recommends.equals(other$recommends)) {
                return false;
            }
            // Any single differing primitive field ends the comparison with false.
            if (isBookHasNext() != other.isBookHasNext() || isDistributionRegion() != other.isDistributionRegion() || getMaxEpisodeVolume() != other.getMaxEpisodeVolume() || getPermitEndOfLastVolume() != other.getPermitEndOfLastVolume() || getPermitStartOfFirstVolume() != other.getPermitStartOfFirstVolume() || isShowPermitEnd() != other.isShowPermitEnd()) {
                return false;
            }
            String this$campaignText = getCampaignText();
            String other$campaignText = other.getCampaignText();
            if (this$campaignText == null) {
                if (other$campaignText != null) {
                    return false;
                }
            } else if (!this$campaignText.equals(other$campaignText)) {
                return false;
            }
            Integer this$lastReadVolume = getLastReadVolume();
            Integer other$lastReadVolume = other.getLastReadVolume();
            if (this$lastReadVolume == null) {
                if (other$lastReadVolume != null) {
                    return false;
                }
            } else if (!this$lastReadVolume.equals(other$lastReadVolume)) {
                return false;
            }
            List<Integer> this$allActiveBookVolumes = getAllActiveBookVolumes();
            List<Integer> other$allActiveBookVolumes = other.getAllActiveBookVolumes();
            if (this$allActiveBookVolumes == null) {
                if (other$allActiveBookVolumes != null) {
                    return false;
                }
            } else if (!this$allActiveBookVolumes.equals(other$allActiveBookVolumes)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int i;
            // i and i2 are reused scratch terms, and result and result2 alternate as the running
            // hash; each step is running*59 + term, starting from a seed of 1, which gives the (i
            // + 59) form.
            int i2 = 0;
            int distributionRegionHash = 79;
            Product product = getProduct();
            if (product == null) {
                i = 0;
            } else {
                i = product.hashCode();
            }
            int result = (i + 59) * 59;
            Book firstBook = getFirstBook();
            if (firstBook == null) {
                i = 0;
            } else {
                i = firstBook.hashCode();
            }
            int result2 = (result + i) * 59;
            List<BookDTO> books = getBooks();
            if (books == null) {
                i = 0;
            } else {
                i = books.hashCode();
            }
            result = (result2 + i) * 59;
            List<BookDTO> relateds = getRelateds();
            if (relateds == null) {
                i = 0;
            } else {
                i = relateds.hashCode();
            }
            result2 = (result + i) * 59;
            List<BookDTO> recommends = getRecommends();
            // i2 starts at 0, so a null recommends list contributes 0, just like the other null
            // checks.
            if (recommends != null) {
                i2 = recommends.hashCode();
            }
            result = (result2 + i2) * 59;
            // Booleans map to 79 for true and 97 for false, the same as distributionRegionHash and
            // the showPermitEnd term.
            if (isBookHasNext()) {
                i2 = 79;
            } else {
                i2 = 97;
            }
            result2 = (result + i2) * 59;
            if (!isDistributionRegion()) {
                distributionRegionHash = 97;
            }
            result = result2 + distributionRegionHash;
            // The int field is added directly, and overflow wraps silently, which has no effect on
            // hashing.
            int hashThroughMaxEpisodeVolume = (result * 59) + getMaxEpisodeVolume();
            long $permitEndOfLastVolume = getPermitEndOfLastVolume();
            // Each long is folded to an int by XORing its high 32 bits into its low 32 bits, as
            // Long.hashCode does; for example, 1L<<32 folds to 1.
            result = (hashThroughMaxEpisodeVolume * 59) + ((int) ($permitEndOfLastVolume ^ ($permitEndOfLastVolume >>> 32)));
            long $permitStartOfFirstVolume = getPermitStartOfFirstVolume();
            result2 = (((result * 59) + ((int) ($permitStartOfFirstVolume ^ ($permitStartOfFirstVolume >>> 32)))) * 59) + (isShowPermitEnd() ? 79 : 97);
            String campaignText = getCampaignText();
            if (campaignText == null) {
                i = 0;
            } else {
                i = campaignText.hashCode();
            }
            result2 = (result2 + i) * 59;
            Integer lastReadVolume = getLastReadVolume();
            if (lastReadVolume == null) {
                i = 0;
            } else {
                i = lastReadVolume.hashCode();
            }
            result2 = (result2 + i) * 59;
            List<Integer> allActiveBookVolumes = getAllActiveBookVolumes();
            if (allActiveBookVolumes == null) {
                i = 0;
            } else {
                i = allActiveBookVolumes.hashCode();
            }
            return result2 + i;
        }

        public List<BookDTO> getRelateds() {
            return this.relateds;
        }

        public List<BookDTO> getRecommends() {
            return this.recommends;
        }

        public boolean isBookHasNext() {
            return this.bookHasNext;
        }

        public long getPermitEndOfLastVolume() {
            return this.permitEndOfLastVolume;
        }

        public long getPermitStartOfFirstVolume() {
            return this.permitStartOfFirstVolume;
        }

        public boolean isShowPermitEnd() {
            return this.showPermitEnd;
        }

        public String getCampaignText() {
            return this.campaignText;
        }

        public Integer getLastReadVolume() {
            return this.lastReadVolume;
        }

        public List<Integer> getAllActiveBookVolumes() {
            return this.allActiveBookVolumes;
        }

        // Index of the page holding the last read volume, counting from the end when reversed.
        public int getLastReadIndex(int pageSize, boolean isReversed) {
            // Returns 0 without scanning when CollectionUtils.isEmpty accepts the list.
            int nullOrPageCount = 0;
            if (CollectionUtils.isEmpty(this.allActiveBookVolumes)) {
                return 0;
            }
            // A list no longer than pageSize fits on the first page, so the answer is 0.
            if (this.allActiveBookVolumes.size() <= pageSize) {
                return 0;
            }
            Iterator<Integer> it;
            Integer volumeNumber;
            // The reversed scan starts from the last element, so pages are counted from the end;
            // the forward branch mirrors it from the start.
            if (isReversed) {
                int count = 0;
                for (int i = this.allActiveBookVolumes.size() - 1; i >= 0; i--) {
                    volumeNumber = this.allActiveBookVolumes.get(i);
                    // Each non-matching entry, null ones included, fills one slot of the current
                    // page, and the page index advances when pageSize slots fill. Example: volumes
                    // [1,2,3,4,5], pageSize 2, lastReadVolume 4. Scanning forward, 1 and 2 fill
                    // page 0, 3 takes a slot, and 4 matches, so it returns 1. Scanning reversed, 5
                    // takes a slot and 4 matches, so it returns 0.
                    if (volumeNumber == null || !volumeNumber.equals(this.lastReadVolume)) {
                        count++;
                        if (count >= pageSize) {
                            nullOrPageCount++;
                            count = 0;
                        }
                    } else {
                        // Returns on the first match, so a duplicated volume number resolves to
                        // its earliest position in the scan direction.
                        return nullOrPageCount;
                    }
                }
            } else {
                int count2 = 0;
                it = this.allActiveBookVolumes.iterator();
                while (it.hasNext()) {
                    volumeNumber = it.next();
                    if (volumeNumber == null || !volumeNumber.equals(this.lastReadVolume)) {
                        count2++;
                        if (count2 >= pageSize) {
                            nullOrPageCount++;
                            count2 = 0;
                        }
                    } else {
                        return nullOrPageCount;
                    }
                }
            }
            // Reached when no entry equals lastReadVolume, including when lastReadVolume is null;
            // the result is then size / pageSize rounded down, so 5 entries with pageSize 2 give
            // 2.
            return nullOrPageCount;
        }

        public List<BookDTO> getBooks() {
            return this.books;
        }

        public boolean hasBooks() {
            return CollectionUtils.isNotEmpty(this.books);
        }

        public Product getProduct() {
            return this.product;
        }

        public boolean hasProduct() {
            return this.product != null;
        }

        /**
         * Reads the same field as isBookHasNext, so both always return the same value.
         */
        public boolean bookHasNext() {
            return this.bookHasNext;
        }

        public boolean isDistributionRegion() {
            return this.distributionRegion;
        }

        public int getMaxEpisodeVolume() {
            return this.maxEpisodeVolume;
        }

        public int getActiveBookCount() {
            // A null list counts as zero volumes rather than throwing.
            if (this.allActiveBookVolumes == null) {
                return 0;
            }
            return this.allActiveBookVolumes.size();
        }

        public boolean hasFirstBook() {
            // Requires a non-null firstBook with a non-empty id; TextUtils.isEmpty treats a null
            // id and "" alike.
            return (this.firstBook == null || TextUtils.isEmpty(this.firstBook.id)) ? false : true;
        }

        public Book getFirstBook() {
            return this.firstBook;
        }
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public String toString() {
        return "PeriodicProductResult(result=" + getResult() + ")";
    }

    /**
     * Public here, unlike the protected canEqual of the nested classes; equals calls it on the
     * other object so a subclass can refuse equality.
     */
    public boolean canEqual(Object other) {
        return other instanceof PeriodicProductResult;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PeriodicProductResult)) {
            return false;
        }
        PeriodicProductResult other = (PeriodicProductResult) o;
        if (!other.canEqual(this)) {
            return false;
        }
        Result this$result = getResult();
        Result other$result = other.getResult();
        if (this$result == null) {
            if (other$result != null) {
                return false;
            }
            return true;
        } else if (this$result.equals(other$result)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        Result result = getResult();
        // A null result hashes to 59, consistent with equals, which treats two null results as
        // equal.
        return (result == null ? 0 : result.hashCode()) + 59;
    }

    public Result getResult() {
        return this.result;
    }

    public boolean hasResult() {
        return this.result != null;
    }

    public boolean isValid() {
        // The conditions short-circuit left to right: hasResult precedes any use of result, and
        // hasProduct precedes getProduct(), so each later call sees a non-null object. A product
        // whose hasDistributed() is true but that has no books fails, while one that is not
        // distributed passes without books.
        if (!super.isValid() || !hasResult() || !this.result.hasProduct() || (this.result.getProduct().hasDistributed() && !this.result.hasBooks())) {
            return false;
        }
        return true;
    }
}
