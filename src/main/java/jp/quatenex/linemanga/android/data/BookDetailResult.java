/*
 * Models the book-detail API reply: BookDetailResult wraps one nested Result that holds the book,
 * its author, product, mission sticker, next book, product list and campaign. The outer object
 * adds a validity check on top of ApiResponse. Both levels define value equality, hashing and a
 * readable string, each built field by field. Equality uses the canEqual pattern so a subclass can
 * refuse to equal its parent even when the fields match, and hashing folds each field with the
 * multiplier 59 so equal objects hash alike.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class BookDetailResult extends ApiResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * False whenever result was never set or was set to null.
     */
    public boolean hasResult() {
        return result != null;
    }

    @Override
    public boolean isValid() {
        // Both checks must pass, so a reply that ApiResponse accepts but that has no Result still
        // counts as invalid. After isValid returns true, getResult is non-null.
        return super.isValid() && hasResult();
    }

    @Override
    public boolean canEqual(Object o) {
        return o instanceof BookDetailResult;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof BookDetailResult)) {
            return false;
        }
        BookDetailResult other = (BookDetailResult) o;
        // The check is made from the other side so the relation stays symmetric when either object
        // is a subclass.
        if (!other.canEqual(this)) {
            return false;
        }
        Result thisResult = getResult();
        Result otherResult = other.getResult();
        // Only result is compared and no state inherited from ApiResponse takes part, so two
        // replies with equal payloads are equal. Two null results count as equal.
        if (thisResult == null ? otherResult != null : !thisResult.equals(otherResult)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Result thisResult = getResult();
        // Matches equals: 59 times the seed 1 plus the result's hash, so a reply with no result
        // hashes to 59.
        return 59 + (thisResult == null ? 0 : thisResult.hashCode());
    }

    @Override
    public String toString() {
        return "BookDetailResult(result=" + getResult() + ")";
    }

    public static class Result {
        private Book book;
        private Author author;
        private Product product;
        @SerializedName("mission_sticker")
        private MissionSticker missionSticker;
        @SerializedName("next_book")
        private Book nextBook;
        private List<Product> products;
        @SerializedName("campaign")
        public Campaign campaign;

        public Book getBook() {
            return book;
        }

        public void setBook(Book book) {
            this.book = book;
        }

        public Author getAuthor() {
            return author;
        }

        public void setAuthor(Author author) {
            this.author = author;
        }

        public Product getProduct() {
            return product;
        }

        public void setProduct(Product product) {
            this.product = product;
        }

        public MissionSticker getMissionSticker() {
            return missionSticker;
        }

        public void setMissionSticker(MissionSticker missionSticker) {
            this.missionSticker = missionSticker;
        }

        public Book getNextBook() {
            return nextBook;
        }

        public void setNextBook(Book nextBook) {
            this.nextBook = nextBook;
        }

        public List<Product> getProducts() {
            return products;
        }

        public void setProducts(List<Product> products) {
            this.products = products;
        }

        public Campaign getCampaign() {
            return campaign;
        }

        public void setCampaign(Campaign campaign) {
            this.campaign = campaign;
        }

        protected boolean canEqual(Object o) {
            return o instanceof Result;
        }

        @Override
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
            Book thisBook = getBook();
            Book otherBook = other.getBook();
            // Every field follows the same rule: two nulls match, a null against a non-null does
            // not, and otherwise the field's own equals decides. The first mismatch ends the
            // comparison.
            if (thisBook == null ? otherBook != null : !thisBook.equals(otherBook)) {
                return false;
            }
            Author thisAuthor = getAuthor();
            Author otherAuthor = other.getAuthor();
            if (thisAuthor == null ? otherAuthor != null : !thisAuthor.equals(otherAuthor)) {
                return false;
            }
            Product thisProduct = getProduct();
            Product otherProduct = other.getProduct();
            if (thisProduct == null ? otherProduct != null : !thisProduct.equals(otherProduct)) {
                return false;
            }
            MissionSticker thisSticker = getMissionSticker();
            MissionSticker otherSticker = other.getMissionSticker();
            if (thisSticker == null ? otherSticker != null : !thisSticker.equals(otherSticker)) {
                return false;
            }
            Book thisNextBook = getNextBook();
            Book otherNextBook = other.getNextBook();
            if (thisNextBook == null ? otherNextBook != null : !thisNextBook.equals(otherNextBook)) {
                return false;
            }
            List<Product> thisProducts = getProducts();
            List<Product> otherProducts = other.getProducts();
            // List equality goes element by element in order, so the same products in a different
            // order make the two Results unequal.
            if (thisProducts == null ? otherProducts != null : !thisProducts.equals(otherProducts)) {
                return false;
            }
            Campaign thisCampaign = getCampaign();
            Campaign otherCampaign = other.getCampaign();
            if (thisCampaign == null ? otherCampaign != null : !thisCampaign.equals(otherCampaign)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Starts at 1 and, for each field in the same order as equals, multiplies by 59 and
            // adds the field's hash, or 0 for null. Int overflow simply wraps. With every field
            // null the result is 59 to the seventh power, wrapped to int.
            int hash = 1;
            Book thisBook = getBook();
            hash = hash * 59 + (thisBook == null ? 0 : thisBook.hashCode());
            Author thisAuthor = getAuthor();
            hash = hash * 59 + (thisAuthor == null ? 0 : thisAuthor.hashCode());
            Product thisProduct = getProduct();
            hash = hash * 59 + (thisProduct == null ? 0 : thisProduct.hashCode());
            MissionSticker thisSticker = getMissionSticker();
            hash = hash * 59 + (thisSticker == null ? 0 : thisSticker.hashCode());
            Book thisNextBook = getNextBook();
            hash = hash * 59 + (thisNextBook == null ? 0 : thisNextBook.hashCode());
            List<Product> thisProducts = getProducts();
            hash = hash * 59 + (thisProducts == null ? 0 : thisProducts.hashCode());
            Campaign thisCampaign = getCampaign();
            hash = hash * 59 + (thisCampaign == null ? 0 : thisCampaign.hashCode());
            return hash;
        }

        @Override
        public String toString() {
            // Calls each getter, so nested objects print through their own toString and nulls
            // print as null.
            return "BookDetailResult.Result(book=" + getBook() + ", author=" + getAuthor() + ", product=" + getProduct()
                    + ", missionSticker=" + getMissionSticker() + ", nextBook=" + getNextBook() + ", products="
                    + getProducts() + ", campaign=" + getCampaign() + ")";
        }
    }
}
