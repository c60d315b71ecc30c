/*
 * Holds the fields of four item kinds in one Serializable object: Book, Product, IndiesProduct and
 * IndiesBook. Gson maps it from snake_case JSON keys, and an int typeId records which kind it
 * carries. The static getBookDTO overloads copy an item's fields in and stamp typeId. getBook,
 * getProduct, getIndiesProduct and getIndiesBook copy them back out, each first checking getType()
 * against its own kind. getType resolves typeId lazily into the transient type field, so typeId is
 * the only discriminator that survives serialization. Fields that belong to other kinds stay at
 * their defaults, and the converter for the stored kind ignores them.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * Product.Bookを一元的に扱えるようにするためのクラス.
 */
public class BookDTO implements Serializable {

    /**
     * Fixes the Java serialization stream identity of this class. Changing it makes BookDTO
     * instances serialized earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -8496739077015281860L;

    /**
     * Cache of the resolved kind. It is transient, so Java serialization and Gson (which skips
     * transient fields by default) both leave it null after reading, and getType rebuilds it from
     * typeId. Read it through getType rather than directly.
     */
    public transient ItemType type;

    /**
     * The persisted discriminator, read from and written to the JSON key "type". The factories set
     * it from ItemType.getId(), and getType maps it back to an ItemType.
     */
    @SerializedName("type")
    private int typeId;

    /**
     * Every converter in this class copies id, so it is the one identifier shared by all four
     * kinds; getId returns it unchanged.
     */
    public String id;

    /**
     * Copied for Book, Product and IndiesBook, but neither IndiesProduct converter touches it, so
     * an IndiesProduct DTO always reports false.
     */
    @SerializedName("is_new")
    public boolean isNew;

    // Book用のデータ
    @SerializedName("is_read")
    public boolean isRead;

    // Book/Product共通のデータ
    private String thumbnail;

    // Book用のデータ
    @SerializedName("product_name")
    private String productName;

    // Book用のデータ
    @SerializedName("product_id")
    public String productId;

    // Book/Product共通のデータ
    private String name;

    // Book/Product共通のデータ
    @SerializedName("author_name")
    public String authorName;

    // Book/Product共通のデータ
    @SerializedName("magazine_name")
    public String magazineName;

    // Book用のデータ
    public int volume;

    // Product用のデータ
    @SerializedName("last_volume")
    private int lastVolume;

    // Product用のデータ
    @SerializedName("has_new_episode")
    private boolean hasNewEpisode;

    // Book用のデータ
    @SerializedName("permit_start")
    private Date permitStart;

    // Book/Product共通のデータ
    @SerializedName("permit_end")
    private Date permitEnd;

    // Book用のデータ
    @SerializedName("reading_restricted")
    private boolean readingRestricted;

    // Product用のデータ
    @SerializedName("book_name")
    private String bookName;

    // Book/Product共通のデータ
    @SerializedName("iine_count")
    private int iineCount;

    // Product用のデータ
    @SerializedName("comment_count")
    public int commentCount;

    // Book用のデータ
    @SerializedName("episode_volume")
    private Integer episodeVolume;

    // Product用のデータ
    @SerializedName("last_episode_volume")
    private Integer lastEpisodeVolume;

    // Book用のデータ
    @SerializedName("regular_price")
    public int regularPrice;

    // Book用のデータ
    @SerializedName("selling_price")
    private int sellingPrice;

    // Book/Product共通のデータ
    @SerializedName("is_periodic")
    public boolean isPeriodic;

    // Book/Product共通のデータ
    @SerializedName("genre_name")
    private String genreName;

    // Product用のデータ
    @SerializedName("periodic_description")
    private String periodicDescription;

    // Book/Product共通のデータ
    @SerializedName("explanation")
    private String explanation;

    // Book/Product共通のデータ
    @SerializedName("is_no_image")
    private boolean isNoImage;

    // Book/Product共通のデータ
    @SerializedName("enable_buy")
    private boolean enableBuy = true;

    // Book用のデータ
    @SerializedName("sample_book_id")
    public String sampleBookId;

    // Product用のデータ
    @SerializedName("modify_date")
    private Date modifyDate;

    // Book/Product共通のデータ
    @SerializedName("has_mission_sticker")
    public boolean hasMissionSticker = false;

    // Book/Product共通のデータ
    private float valuation;

    // Book/Product共通のデータ
    @SerializedName("valuation_count")
    public int valuationCount;

    // Product用のデータ
    @SerializedName("sample_book_id_one_volume")
    public String sampleBookIdOneVolume;

    // Product用のデータ
    @SerializedName("book_id_one_volume")
    public String bookIdOneVolume;

    // Product用のデータ
    @SerializedName("is_campaign")
    public boolean isCampaign;

    // Product用のデータ
    @SerializedName("is_private_brand")
    public boolean isPrivateBrand;

    // Book/Product共通のデータ
    @SerializedName("is_light_novel")
    public boolean isLightNovel;

    // Product用のデータ
    @SerializedName("background_color")
    private String backgroundColor;

    // Product用のデータ
    @SerializedName("permit_end_of_last_volume")
    public long permitEndOfLastVolume;

    // Product用のデータ
    @SerializedName("end_of_waiting_time")
    public int endOfWaitingTime;

    // Product用のデータ
    @SerializedName("waiting_time")
    public int waitingTime;

    // Product用のデータ
    @SerializedName("campaign_started_on")
    public String campaignStartedOn;

    // Product用のデータ
    @SerializedName("campaign_finished_on")
    private String campaignFinishedOn;

    // Product用のデータ
    @SerializedName("campaign_book_count")
    private int campaignBookCount;

    // Product用のデータ
    @SerializedName("distribution_count")
    private Integer distributionCount;

    // Product用のデータ
    public String caption;

    // Product用のデータ
    @SerializedName("expiration_term")
    public int expirationTerm;

    // Product用のデータ
    @SerializedName("theme_color_sub")
    public String themeColorSub;

    // Product用のデータ
    @SerializedName("theme_color_main")
    public String themeColorMain;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_square_1")
    public String thumbnailPeriodicSquare1;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_square_2")
    public String thumbnailPeriodicSquare2;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_landscape_1")
    public String thumbnailPeriodicLandscape1;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_landscape_3")
    public String thumbnailPeriodicLandscape3;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_landscape_5")
    public String thumbnailPeriodicLandscape5;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_square_1_background_color")
    public String thumbnailPeriodicSquare1BackgroundColor;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_square_2_background_color")
    public String thumbnailPeriodicSquare2BackgroundColor;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_landscape_1_background_color")
    public String thumbnailPeriodicLandscape1BackgroundColor;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_landscape_3_background_color")
    public String thumbnailPeriodicLandscape3BackgroundColor;

    // Product用のデータ
    @SerializedName("thumbnail_periodic_landscape_5_background_color")
    public String thumbnailPeriodicLandscape5BackgroundColor;

    @SerializedName("banner_text")
    private String bannerText;

    // Product用のデータ
    private String brief;

    // Book用のデータ
    @SerializedName("book_unique_id")
    public String bookUniqueId;

    // Book用データ
    @SerializedName("series_row")
    private int seriesRow;

    /**
     * Book-only: getBook and getBookDTO(Book) copy it both ways, and every other converter ignores
     * it.
     */
    @SerializedName("has_video")
    private boolean hasVideo;

    // Book用のデータ
    @SerializedName("payment_required")
    public boolean paymentRequired;

    /**
     * Book-only, like paymentRequired; both book converters carry it across unchanged.
     */
    @SerializedName("allow_charge")
    public boolean allowCharge;

    /**
     * Book-only int, copied as is between Book.expiredOn and this field in both directions.
     */
    @SerializedName("expired_on")
    public int expiredOn;

    // Book/Product共通のデータ
    private Thumbnails thumbnails;

    // Book/Product共通のデータ
    @SerializedName("is_release_date")
    private boolean isReleaseDate;

    /**
     * Read and written only by the IndiesProduct converters, together with productImageWidth and
     * releaseDate.
     */
    @SerializedName("product_image")
    private String productImage;

    /**
     * Held as a String and passed to and from IndiesProduct's setter and getter without parsing.
     */
    @SerializedName("product_image_w")
    private String productImageWidth;

    /**
     * A Date used only for IndiesProduct, separate from the isReleaseDate flag that Book and
     * Product carry.
     */
    @SerializedName("release_date")
    private Date releaseDate;

    /**
     * Book-only; getBookDTO(Book) and getBook copy it alongside expiredOn.
     */
    @SerializedName("expiration_sec")
    public int expirationSec;

    /**
     * No-argument constructor used by every factory; Gson also uses it when one is present. The
     * field initializers therefore run, leaving enableBuy true and hasMissionSticker false. As a
     * result, JSON without "enable_buy", and DTOs built from IndiesProduct or IndiesBook (whose
     * converters never set enableBuy), report enableBuy as true.
     */
    public BookDTO() {
    }

    /**
     * Resolves typeId once and caches the result in type, so changes to typeId after the first
     * call are not seen. A null type, which is also the state right after deserialization, is the
     * not-yet-resolved marker.
     */
    public ItemType getType() {
        if (null == type) {
            // This valueOf takes the numeric id, so it is ItemType's own overload, not the enum's
            // built-in valueOf(String).
            type = ItemType.valueOf(typeId);
        }
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Rebuilds a Product from the Product-only and shared fields; Book-only values such as volume,
     * productId, the prices and isRead are not copied. On a kind mismatch it throws
     * IllegalAccessError, which is an Error rather than an Exception, so a catch (Exception) block
     * will not intercept it. Callers should check getType() first.
     */
    public Product getProduct() {
        if (!ItemType.PRODUCT.equals(getType())) {
            throw new IllegalAccessError("Invalid type");
        }

        // Fields not assigned below keep Product's own defaults. The assigned set matches the one
        // getBookDTO(Product) reads, so a Product to BookDTO to Product round trip carries every
        // one of them. Object values such as thumbnails and the Date fields are shared by
        // reference, not cloned.
        Product product = new Product();
        product.id = id;
        product.is_new = isNew;
        product.thumbnail = thumbnail;
        product.name = name;
        product.author_name = authorName;
        product.magazine_name = magazineName;
        product.last_volume = lastVolume;
        product.has_new_episode = hasNewEpisode;
        product.bookName = bookName;
        product.iineCount = iineCount;
        product.commentCount = commentCount;
        // lastEpisodeVolume is a boxed Integer, so a value absent from the JSON stays null here
        // rather than becoming 0.
        product.lastEpisodeVolume = lastEpisodeVolume;
        product.is_periodic = isPeriodic;
        product.genre_name = genreName;
        product.periodic_description = periodicDescription;
        product.explanation = explanation;
        product.isNoImage = isNoImage;
        product.enableBuy = enableBuy;
        product.brief = brief;
        product.modifyDate = modifyDate;
        product.has_mission_sticker = hasMissionSticker;
        product.valuation =valuation;
        product.valuationCount = valuationCount;
        product.sampleBookIdOneVolume = sampleBookIdOneVolume;
        product.bookIdOneVolume = bookIdOneVolume;
        product.isCampaign = isCampaign;
        product.isPrivateBrand = isPrivateBrand;
        product.is_light_novel = isLightNovel;
        product.backgroundColor = backgroundColor;
        // distributionCount goes through Product's setter here and returns through
        // getDistributionCount in getBookDTO(Product), unlike the neighbouring direct field
        // writes.
        product.setDistributionCount(distributionCount);
        // permitEnd is assigned straight to Product's field, whereas getBook routes the same value
        // through Book.setPermitEnd.
        product.permitEnd = permitEnd;
        product.permitEndOfLastVolume = permitEndOfLastVolume;
        product.endOfWaitingTime = endOfWaitingTime;
        product.waitingTime = waitingTime;
        product.campaignStartedOn = campaignStartedOn;
        product.campaignFinishedOn = campaignFinishedOn;
        product.campaignBookCount = campaignBookCount;
        product.caption = caption;
        product.expirationTerm = expirationTerm;
        product.themeColorMain = themeColorMain;
        product.themeColorSub = themeColorSub;
        product.thumbnailPeriodicSquare1 = thumbnailPeriodicSquare1;
        product.thumbnailPeriodicSquare1BackgroundColor = thumbnailPeriodicSquare1BackgroundColor;
        product.thumbnailPeriodicSquare2 = thumbnailPeriodicSquare2;
        product.thumbnailPeriodicSquare2BackgroundColor = thumbnailPeriodicSquare2BackgroundColor;
        product.thumbnailPeriodicLandscape1 = thumbnailPeriodicLandscape1;
        product.thumbnailPeriodicLandscape1BackgroundColor = thumbnailPeriodicLandscape1BackgroundColor;
        product.thumbnailPeriodicLandscape3 = thumbnailPeriodicLandscape3;
        product.thumbnailPeriodicLandscape3BackgroundColor = thumbnailPeriodicLandscape3BackgroundColor;
        product.thumbnailPeriodicLandscape5 = thumbnailPeriodicLandscape5;
        product.thumbnailPeriodicLandscape5BackgroundColor = thumbnailPeriodicLandscape5BackgroundColor;
        product.thumbnails = thumbnails;
        product.isReleaseDate = isReleaseDate;
        return product;
    }

    /**
     * Rebuilds a Book from the Book-only and shared fields, ignoring Product-only ones such as
     * lastVolume, commentCount, the campaign data and the periodic thumbnails. Throws
     * IllegalAccessError when the stored kind is anything other than BOOK.
     */
    public Book getBook() {
        if (! ItemType.BOOK.equals(getType())) {
            throw new IllegalAccessError("Invalid type");
        }

        Book book = new Book();
        book.id = id;
        book.productId = productId;
        book.is_new = isNew;
        book.is_read = isRead;
        book.thumbnail = thumbnail;
        book.productName = productName;
        book.name = name;
        book.authorName = authorName;
        book.magazineName = magazineName;
        book.volume = volume;
        book.permitStart = permitStart;
        // Written through Book.setPermitEnd, while getBookDTO(Book) reads
        // book.getOriginalPermitEnd(). The two calls form a pair, so changing either side alters
        // what a Book to BookDTO to Book round trip stores.
        book.setPermitEnd(permitEnd);
        book.readingRestricted = readingRestricted;
        book.iineCount = iineCount;
        // episodeVolume is a boxed Integer and may be null when the JSON omitted it.
        book.episodeVolume = episodeVolume;
        book.regularPrice = regularPrice;
        book.sellingPrice = sellingPrice;
        book.is_periodic = isPeriodic;
        book.genreName = genreName;
        book.explanation = explanation;
        book.isNoImage = isNoImage;
        book.enableBuy = enableBuy;
        book.sampleBookId = sampleBookId;
        book.hasMissionSticker = hasMissionSticker;
        book.valuation = valuation;
        book.valuationCount = valuationCount;
        book.is_light_novel = isLightNovel;
        book.book_unique_id = bookUniqueId;
        book.series_row = seriesRow;
        book.hasVideo = hasVideo;
        book.paymentRequired = paymentRequired;
        book.allowCharge = allowCharge;
        book.expiredOn = expiredOn;
        book.thumbnails = thumbnails;
        book.isReleaseDate = isReleaseDate;
        book.expirationSec = expirationSec;
        return book;
    }

    /**
     * Rebuilds an IndiesProduct through its setters from the fifteen fields that
     * getBookDTO(IndiesProduct) fills. isNew, isRead and every Book-only or Product-only value are
     * left out.
     */
    public IndiesProduct getIndiesProduct() {

        if (!ItemType.INDIES_PRODUCT.equals(getType())) {
            throw new IllegalAccessError("Invalid type");
        }

        IndiesProduct indiesProduct = new IndiesProduct();
        indiesProduct.setId(id);
        indiesProduct.setThumbnail(thumbnail);
        // productImage, productImageWidth and releaseDate are read by no other converter in this
        // class.
        indiesProduct.setProductImage(productImage);
        indiesProduct.setProductImageWidth(productImageWidth);
        indiesProduct.setName(name);
        indiesProduct.setAuthorName(authorName);
        indiesProduct.setLastVolume(lastVolume);
        indiesProduct.setHasNewEpisode(hasNewEpisode);
        indiesProduct.setIineCount(iineCount);
        indiesProduct.setCommentCount(commentCount);
        indiesProduct.setReleaseDate(releaseDate);
        indiesProduct.setGenreName(genreName);
        indiesProduct.setExplanation(explanation);
        indiesProduct.setBookIdOneVolume(bookIdOneVolume);
        indiesProduct.setBackgroundColor(backgroundColor);

        return indiesProduct;
    }

    /**
     * Rebuilds an IndiesBook from nine fields: the shared id, thumbnail, name, author, iine count
     * and explanation, plus volume and the new and read flags.
     */
    public IndiesBook getIndiesBook() {
        if (! ItemType.INDIES_BOOK.equals(getType())) {
            throw new IllegalAccessError("Invalid type");
        }

        IndiesBook indiesBook = new IndiesBook();
        indiesBook.setId(id);
        indiesBook.setThumbnail(thumbnail);
        indiesBook.setName(name);
        indiesBook.setAuthorName(authorName);
        indiesBook.setIineCount(iineCount);
        indiesBook.setExplanation(explanation);
        indiesBook.setVolume(volume);
        indiesBook.setNew(isNew);
        indiesBook.setRead(isRead);

        return indiesBook;
    }

    /**
     * Copies a Product into a new DTO stamped with PRODUCT's id, mirroring the fields getProduct
     * writes back; Book-only fields keep their defaults. A null product throws
     * NullPointerException at the first field read.
     */
    public static BookDTO getBookDTO(Product product) {

        BookDTO bookDTO = new BookDTO();
        bookDTO.typeId = ItemType.PRODUCT.getId();
        bookDTO.id = product.id;
        bookDTO.isNew = product.is_new;
        bookDTO.thumbnail = product.thumbnail;
        bookDTO.name = product.name;
        bookDTO.authorName = product.author_name;
        bookDTO.magazineName = product.magazine_name;
        bookDTO.lastVolume = product.last_volume;
        bookDTO.hasNewEpisode = product.has_new_episode;
        bookDTO.bookName = product.bookName;
        bookDTO.iineCount = product.iineCount;
        bookDTO.commentCount = product.commentCount;
        bookDTO.lastEpisodeVolume = product.lastEpisodeVolume;
        bookDTO.isPeriodic = product.is_periodic;
        bookDTO.genreName = product.genre_name;
        bookDTO.periodicDescription = product.periodic_description;
        bookDTO.explanation = product.explanation;
        bookDTO.isNoImage = product.isNoImage;
        bookDTO.enableBuy = product.enableBuy;
        bookDTO.brief = product.brief;
        bookDTO.modifyDate = product.modifyDate;
        bookDTO.hasMissionSticker = product.has_mission_sticker;
        bookDTO.valuation =product.valuation;
        bookDTO.valuationCount = product.valuationCount;
        bookDTO.sampleBookIdOneVolume = product.sampleBookIdOneVolume;
        bookDTO.bookIdOneVolume = product.bookIdOneVolume;
        bookDTO.isCampaign = product.isCampaign;
        bookDTO.isPrivateBrand = product.isPrivateBrand;
        bookDTO.isLightNovel = product.is_light_novel;
        bookDTO.distributionCount = product.getDistributionCount();
        bookDTO.permitEnd = product.permitEnd;
        bookDTO.thumbnails = product.thumbnails;
        bookDTO.isReleaseDate = product.isReleaseDate;
        bookDTO.backgroundColor = product.backgroundColor;
        bookDTO.permitEndOfLastVolume = product.permitEndOfLastVolume;
        bookDTO.endOfWaitingTime = product.endOfWaitingTime;
        bookDTO.waitingTime = product.waitingTime;
        bookDTO.campaignStartedOn = product.campaignStartedOn;
        bookDTO.campaignFinishedOn = product.campaignFinishedOn;
        bookDTO.campaignBookCount = product.campaignBookCount;
        bookDTO.caption = product.caption;
        bookDTO.expirationTerm = product.expirationTerm;
        bookDTO.themeColorMain = product.themeColorMain;
        bookDTO.themeColorSub = product.themeColorSub;
        bookDTO.thumbnailPeriodicSquare1 = product.thumbnailPeriodicSquare1;
        bookDTO.thumbnailPeriodicSquare1BackgroundColor = product.thumbnailPeriodicSquare1BackgroundColor;
        bookDTO.thumbnailPeriodicSquare2 = product.thumbnailPeriodicSquare2;
        bookDTO.thumbnailPeriodicSquare2BackgroundColor = product.thumbnailPeriodicSquare2BackgroundColor;
        bookDTO.thumbnailPeriodicLandscape1 = product.thumbnailPeriodicLandscape1;
        bookDTO.thumbnailPeriodicLandscape1BackgroundColor = product.thumbnailPeriodicLandscape1BackgroundColor;
        bookDTO.thumbnailPeriodicLandscape3 = product.thumbnailPeriodicLandscape3;
        bookDTO.thumbnailPeriodicLandscape3BackgroundColor = product.thumbnailPeriodicLandscape3BackgroundColor;
        bookDTO.thumbnailPeriodicLandscape5 = product.thumbnailPeriodicLandscape5;
        bookDTO.thumbnailPeriodicLandscape5BackgroundColor = product.thumbnailPeriodicLandscape5BackgroundColor;
        return bookDTO;
    }

    /**
     * Copies a Book into a new DTO stamped with BOOK's id, reading the same fields getBook later
     * restores.
     */
    public static BookDTO getBookDTO(Book book) {
        BookDTO bookDTO = new BookDTO();
        bookDTO.typeId = ItemType.BOOK.getId();
        bookDTO.id = book.id;
        bookDTO.isNew = book.is_new;
        bookDTO.isRead = book.is_read;
        bookDTO.thumbnail = book.thumbnail;
        bookDTO.productName = book.productName;
        bookDTO.name = book.name;
        bookDTO.authorName = book.authorName;
        bookDTO.magazineName = book.magazineName;
        bookDTO.volume = book.volume;
        bookDTO.permitStart = book.permitStart;
        // Reads getOriginalPermitEnd, the counterpart of the setPermitEnd call in getBook.
        bookDTO.permitEnd = book.getOriginalPermitEnd();
        bookDTO.readingRestricted = book.readingRestricted;
        bookDTO.iineCount = book.iineCount;
        bookDTO.episodeVolume = book.episodeVolume;
        bookDTO.regularPrice = book.regularPrice;
        bookDTO.sellingPrice = book.sellingPrice;
        bookDTO.isPeriodic = book.is_periodic;
        bookDTO.genreName = book.genreName;
        bookDTO.explanation = book.explanation;
        bookDTO.isNoImage = book.isNoImage;
        bookDTO.enableBuy = book.enableBuy;
        bookDTO.sampleBookId = book.sampleBookId;
        bookDTO.hasMissionSticker = book.hasMissionSticker;
        bookDTO.valuation = book.valuation;
        bookDTO.valuationCount = book.valuationCount;
        bookDTO.isLightNovel = book.is_light_novel;
        bookDTO.bookUniqueId = book.book_unique_id;
        bookDTO.seriesRow = book.series_row;
        // Book has no background color, so the DTO gets an empty string instead of null. Code
        // reading backgroundColor on a BOOK-kind DTO therefore gets "" rather than null, and
        // getBook does not read it back.
        bookDTO.backgroundColor = "";
        bookDTO.hasVideo = book.hasVideo;
        bookDTO.paymentRequired = book.paymentRequired;
        bookDTO.allowCharge = book.allowCharge;
        bookDTO.expiredOn = book.expiredOn;
        bookDTO.expirationSec = book.expirationSec;
        bookDTO.thumbnails = book.thumbnails;
        bookDTO.isReleaseDate = book.isReleaseDate;
        return bookDTO;
    }

    /**
     * Copies an IndiesProduct through its getters and stamps INDIES_PRODUCT's id. Everything
     * outside the fifteen listed fields stays at constructor defaults, so isNew reads false and
     * enableBuy reads true.
     */
    public static BookDTO getBookDTO(IndiesProduct product) {
        BookDTO bookDTO = new BookDTO();
        bookDTO.typeId = ItemType.INDIES_PRODUCT.getId();
        bookDTO.id = product.getId();
        bookDTO.thumbnail = product.getThumbnail();
        bookDTO.productImage = product.getProductImage();
        bookDTO.productImageWidth = product.getProductImageWidth();
        bookDTO.name = product.getName();
        bookDTO.authorName = product.getAuthorName();
        bookDTO.lastVolume = product.getLastVolume();
        bookDTO.hasNewEpisode = product.isHasNewEpisode();
        bookDTO.iineCount = product.getIineCount();
        bookDTO.commentCount = product.getCommentCount();
        bookDTO.releaseDate = product.getReleaseDate();
        bookDTO.genreName = product.getGenreName();
        bookDTO.explanation = product.getExplanation();
        bookDTO.bookIdOneVolume = product.getBookIdOneVolume();
        bookDTO.backgroundColor = product.getBackgroundColor();
        return bookDTO;
    }

    /**
     * Copies the nine fields that getIndiesBook restores and stamps INDIES_BOOK's id. Product-only
     * and Book-only values stay at their defaults.
     */
    public static BookDTO getBookDTO(IndiesBook book) {
        BookDTO bookDTO = new BookDTO();
        bookDTO.typeId = ItemType.INDIES_BOOK.getId();
        bookDTO.id = book.getId();
        bookDTO.thumbnail = book.getThumbnail();
        bookDTO.name = book.getName();
        bookDTO.authorName = book.getAuthorName();
        bookDTO.iineCount = book.getIineCount();
        bookDTO.explanation = book.getExplanation();
        bookDTO.volume = book.getVolume();
        bookDTO.isRead = book.isRead();
        bookDTO.isNew = book.isNew();
        return bookDTO;
    }

    /**
     * Dispatches on the item's kind to the matching overload. A null item, or any kind other than
     * the four handled here, yields a DTO carrying only UNKNOWN_TYPE's id, never null, so callers
     * can always call getType on the result.
     */
    public static BookDTO getBookDTO(Item item) {

        if (null == item) {
            BookDTO bookDTO = new BookDTO();
            bookDTO.typeId = ItemType.UNKNOWN_TYPE.getId();
            return bookDTO;
        }

        // item.getItem() is cast to the class that getItemType() names; if the two disagree, the
        // cast throws ClassCastException. A null from getItemType() makes the enum switch throw
        // NullPointerException.
        switch (item.getItemType()) {
        case BOOK:
            return getBookDTO((Book) item.getItem());
        case PRODUCT:
            return getBookDTO((Product) item.getItem());
        case INDIES_PRODUCT:
            return getBookDTO((IndiesProduct) item.getItem());
        case INDIES_BOOK:
            return getBookDTO((IndiesBook) item.getItem());
        // Reached for UNKNOWN_TYPE and any other ItemType value, giving the same type-only DTO as
        // a null item.
        default:
            BookDTO bookDTO = new BookDTO();
            bookDTO.typeId = ItemType.UNKNOWN_TYPE.getId();
            return bookDTO;
        }
    }

}
