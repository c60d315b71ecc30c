/*
 * Gson-mapped item of a periodic top list that is either a product or a webtoon, chosen by its
 * numeric type. getType turns typeId into an ItemType on first use and caches it. getProduct or
 * getWebtoon then builds the matching domain object from the shared fields and refuses the other
 * type.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

public class PeriodicTopItem {

    private String id;

    @SerializedName("book_name")
    private String bookName;

    @SerializedName("author_name")
    private String authorName;

    @SerializedName("last_volume")
    private int lastVolume;

    @SerializedName("last_no")
    private int lastNo;

    private String thumbnail;

    private String title;

    private String name;

    private String author;

    /**
     * Raw type number from the JSON field type, which getType converts.
     */
    @SerializedName("type")
    private Integer typeId;

    private PeriodicTopItem$LayoutType layoutType;

    /**
     * Marked transient, so Gson neither reads nor writes it; it is filled lazily from typeId.
     */
    private transient ItemType type;

    public String getAuthor() {
        return author;
    }

    public String getId() {
        return id;
    }

    public int getLastNo() {
        return lastNo;
    }

    public PeriodicTopItem$LayoutType getLayoutType() {

        // Stores NONE on the first read when no layout was set, so later reads return the same
        // value.
        if (layoutType == null) {
            layoutType = PeriodicTopItem$LayoutType.NONE;
        }

        return layoutType;
    }

    public Product getProduct() {
        if (!ItemType.PRODUCT.equals(getType())) {
            // getProduct and getWebtoon each throw when the item is of the other type, so check
            // getType first.
            throw new IllegalStateException("Invalid item type");
        }

        Product product = new Product();
        product.id = this.id;
        product.author_name = this.authorName;
        product.name = this.name;
        product.thumbnail = this.thumbnail;
        product.last_volume = this.lastVolume;
        // The built product is marked periodic, which BookListResult.isPeriodic reads.
        product.is_periodic = true;
        return product;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public ItemType getType() {
        if (type == null) {
            type = ItemType.valueOf(typeId);
        }

        return type;
    }

    public Webtoon getWebtoon() {
        if (!ItemType.WEBTOONS.equals(getType())) {
            throw new IllegalStateException("Invalid item type");
        }

        Webtoon webtoon = new Webtoon();
        webtoon.id = this.id;
        webtoon.author = this.author;
        webtoon.title = this.title;
        webtoon.thumbnail = this.thumbnail;
        webtoon.last_no = this.lastNo;
        return webtoon;
    }

    public void setLayoutType(PeriodicTopItem$LayoutType layoutType) {
        this.layoutType = layoutType;
    }

}
