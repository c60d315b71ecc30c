/*
 * Holds one book record whose fields are filled either by Gson, through the JSON keys named in
 * @SerializedName, or by the deprecated setFromJSON, which reads an org.json JSONObject one key at
 * a time. The related records (next, previous, included and collecting books) are themselves Book
 * objects, so parsing, equality, hashing and printing all recurse into them. equals, hashCode and
 * toString cover every instance field in the same order and read names through getName, which
 * falls back from name to bookName. A few readers such as getDisplayName, getDownloadLimitDate,
 * getFloorValuation and needShowPurchaseConfirm derive display values and purchase decisions from
 * the raw fields without changing them.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.linemanga.android.setting.AppConfig;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable lets a Book be written with Java serialization, nested books included. Cloneable
 * backs the clone override, which copies nextBook deeply and shares every other reference with the
 * copy.
 */
public class Book implements Serializable, Cloneable {

	/**
	 * Keeping this stamp unchanged lets streams written before a field was added still be read.
	 * Any field missing from such a stream comes back as its Java default (false, 0, null), not
	 * the initializers below, because deserialization does not run this class's field
	 * initializers.
	 */
	private static final long serialVersionUID = 8531245739641223323L;

	@SerializedName("author_comment")
	public String				authorComment;
	@SerializedName("book_unique_id")
	public String				book_unique_id;
	@SerializedName("fin_of_purchase")
	public boolean				finOfPurchase;
	@SerializedName("is_purchased")
	public boolean				isPurchased;
	@SerializedName("series_id")
	public String				series_id;
	/**
	 * Still read by setFromJSON and still included in equals and hashCode, so a difference in this
	 * deprecated value alone makes two books unequal.
	 */
	@SerializedName("bonus_coin")
	@Deprecated
	public int					bonusCoin;
	@SerializedName("author_profile_image")
	public String				authorProfileImage;
	@SerializedName("reading_restricted")
	public boolean				readingRestricted;
	@SerializedName("start_point")
	public int					startPoint;
	@SerializedName("regular_price")
	public int					regularPrice;
	@SerializedName("series_name")
	public String				series_name;
	/**
	 * Boxed, so null can mean no value, as opposed to 0.0. equals compares it with Double.equals,
	 * under which NaN equals NaN and 0.0 differs from -0.0.
	 */
	@SerializedName("local_price")
	public Double				local_price;
	@SerializedName("iine_count")
	public int					iineCount;
	@SerializedName("author_id")
	public String				authorId;
	@SerializedName("author_name")
	public String				authorName;
	@SerializedName("way_of_read")
	public int					wayOfRead;
	@SerializedName("book_name")
	public String				bookName;
	@SerializedName("format_id")
	public String				formatId;
	@SerializedName("comment_count")
	public int					commentCount;
	public String				explanation;
	@SerializedName("is_release_date")
	public boolean				isReleaseDate;
	/**
	 * Defaults to true when the instance is built through the constructor. When the key is absent,
	 * Gson (using the no-arg constructor) and setFromJSON both leave that true in place.
	 * hasDistributed returns this field directly.
	 */
	@SerializedName("distribution_status")
	public boolean				distributionStatus					= true;
	public int					type;
	@SerializedName("expiration_sec")
	public int					expirationSec;
	@SerializedName("is_comment")
	public boolean				isComment;
	@SerializedName("valuation_count")
	public int					valuationCount;
	@SerializedName("review_count")
	public int					reviewCount;
	/**
	 * Defaults to true like distributionStatus, and is overwritten only when the JSON carries a
	 * non-null "distribution_region".
	 */
	@SerializedName("distribution_region")
	public boolean				distribution_region					= true;
	@SerializedName("magazine_name")
	public String				magazineName;
	/**
	 * Private, but readable and writable through getProductReading and setProductReading.
	 * setFromJSON never assigns it, so after that path it keeps whatever value it already had.
	 */
	@SerializedName("product_reading")
	private String				productReading;
	/**
	 * A separate field from productReading. setFromJSON fills this one from the "reading" key and
	 * leaves productReading alone.
	 */
	public String				reading;
	@SerializedName("product_type")
	public String				productType;
	@SerializedName("selling_price")
	public int					sellingPrice;
	@SerializedName("is_wish_list")
	public boolean				isWishList;
	/**
	 * An explicit false that matches the Java default. setFromJSON replaces it only when
	 * "has_mission_sticker" is present and non-null.
	 */
	@SerializedName("has_mission_sticker")
	public boolean				hasMissionSticker					= false;
	@SerializedName("product_id")
	public String				productId;
	@SerializedName("has_video")
	public boolean				hasVideo;
	public String				id;
	public boolean				conclusion;
	/**
	 * Boxed so that an unknown episode stays null instead of reading as episode 0. setFromJSON
	 * assigns it only when "episode_volume" is present and non-null.
	 */
	@SerializedName("episode_volume")
	public Integer				episodeVolume;
	/**
	 * Raw name. getName returns bookName whenever this is null or empty, and setFromJSON fills it
	 * from "name", then "book_name", then the empty string.
	 */
	public String				name;
	@SerializedName("sample_book_id")
	public String				sampleBookId;
	@SerializedName("publisher_id")
	public String				publisherId;
	@SerializedName("is_iine")
	public boolean				isIine;
	@SerializedName("is_periodic")
	public boolean				is_periodic;
	@SerializedName("magazine_id")
	public String				magazineId;
	@SerializedName("is_new")
	public boolean				is_new;
	/**
	 * Compared and hashed through the Thumbnails type's own equals and hashCode. setFromJSON never
	 * assigns it.
	 */
	public Thumbnails			thumbnails;
	@SerializedName("is_private_brand")
	public boolean				isPrivateBrand;
	@SerializedName("genre_name")
	public String				genreName;
	@SerializedName("payment_required")
	public boolean				paymentRequired;
	@SerializedName("publisher_name")
	public String				publisherName;
	@SerializedName("is_no_image")
	public boolean				isNoImage							= false;
	@SerializedName("is_read")
	public boolean				is_read;
	/**
	 * Starts true, so a record that omits "enable_buy" stays buyable under both parsing paths.
	 */
	@SerializedName("enable_buy")
	public boolean				enableBuy							= true;
	@SerializedName("enable_ad")
	public boolean				enableAd;
	@SerializedName("product_name")
	public String				productName;
	@SerializedName("series_row")
	public int					series_row;
	@SerializedName("expired_on")
	public int					expiredOn;
	@SerializedName("is_passed_fixed_term")
	public boolean				isPassedFixedTerm;
	@SerializedName("is_comic")
	public boolean 				is_comic;
	@SerializedName("is_light_novel")
	public boolean 				is_light_novel;
	@SerializedName("next_episode_volume")
	public Integer				nextEpisodeVolume;

	@SerializedName("fixed_term")
	public String				fixed_term;

	/**
	 * Stored as raw text. getDownloadLimitDate parses it on each call and returns null when the
	 * text is null or empty.
	 */
	@SerializedName("download_limit")
	public String				downloadLimit;

	/**
	 * setFromJSON sets this together with permitStartString, parsing the Date from that same text.
	 * The setters update only one of the pair.
	 */
	@SerializedName("permit_start")
	public Date					permitStart;

	/**
	 * Private, with no plain getter. It is read through getFixedPermitEnd or getOriginalPermitEnd,
	 * and written by setPermitEnd, setFromJSON or Gson.
	 */
	@SerializedName("permit_end")
	private Date				permitEnd;
	@SerializedName("currency_code")
	public String				currency_code;
	@SerializedName("allow_charge")
	public boolean				allowCharge;
	public String				thumbnail;
	/**
	 * Kept as a float. setFromJSON narrows the JSON double into it, and getFloorValuation rounds
	 * it down for display.
	 */
	public float				valuation;
	public int					volume;
	@SerializedName("genre_id")
	public String				genreId;
	/**
	 * The only nested Book that clone copies. prevBook, includeBook and collectingBook are shared
	 * between an original and its clone.
	 */
	@SerializedName("next_book")
	public Book					nextBook;
	@SerializedName("include_book")
	public Book					includeBook;
	/**
	 * Bound to the JSON key "collecting", not "collecting_book", under both Gson and setFromJSON.
	 */
	@SerializedName("collecting")
	public Book					collectingBook;
	@SerializedName("prev_book")
	public Book					prevBook;
	/**
	 * Raw permit_start text kept next to the parsed Date. Both take part in equals, so two books
	 * with the same Date but differently written source text are unequal.
	 */
	private String				permitStartString;
	private String				permitEndString;
	/**
	 * Private and never touched by setFromJSON, so only Gson or setBuyEpoch can give it a non-zero
	 * value.
	 */
	@SerializedName("buy_epoch")
	private int					buyEpoch;
	/**
	 * Boxed Boolean with three states: null when never set, otherwise true or false. equals treats
	 * null and false as different.
	 */
	public Boolean enableChangeWayOfRead;

	/**
	 * Hook for the symmetric-equals pattern: a subclass that overrides this to accept only its own
	 * type will refuse equality with a plain Book.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof Book;
	}

	/**
	 * Compares every instance field and returns false at the first mismatch. Nested books are
	 * compared through their own equals, so the cost grows with the length of the linked chain of
	 * books.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof Book)) {
			return false;
		}
		final Book other = (Book) o;
		// Asks the other object rather than this one, so a subclass that narrows canEqual rejects
		// a plain Book whichever side equals is called on.
		if (!other.canEqual(this)) {
			return false;
		}
		final String thisId = this.getId();
		final String otherId = other.getId();
		if (thisId == null ? otherId != null : !thisId.equals(otherId)) {
			return false;
		}
		// Goes through getName, not the raw field. A book with name "" and bookName "X" and a book
		// with name "X" and bookName "X" both yield "X" here, and with equal bookName below they
		// compare equal although their name fields differ.
		final String thisName = this.getName();
		final String otherName = other.getName();
		if (thisName == null ? otherName != null : !thisName.equals(otherName)) {
			return false;
		}
		final String thisProductId = this.getProductId();
		final String otherProductId = other.getProductId();
		if (thisProductId == null ? otherProductId != null : !thisProductId.equals(otherProductId)) {
			return false;
		}
		final String thisProductName = this.getProductName();
		final String otherProductName = other.getProductName();
		if (thisProductName == null ? otherProductName != null : !thisProductName.equals(otherProductName)) {
			return false;
		}
		final String thisThumbnail = this.getThumbnail();
		final String otherThumbnail = other.getThumbnail();
		if (thisThumbnail == null ? otherThumbnail != null : !thisThumbnail.equals(otherThumbnail)) {
			return false;
		}
		// Primitive int and boolean fields are compared with != directly. No null case arises for
		// them.
		if (this.getType() != other.getType()) {
			return false;
		}
		if (this.is_periodic() != other.is_periodic()) {
			return false;
		}
		final String thisBookUniqueId = this.getBook_unique_id();
		final String otherBookUniqueId = other.getBook_unique_id();
		if (thisBookUniqueId == null ? otherBookUniqueId != null : !thisBookUniqueId.equals(otherBookUniqueId)) {
			return false;
		}
		if (this.isNoImage() != other.isNoImage()) {
			return false;
		}
		if (this.isEnableBuy() != other.isEnableBuy()) {
			return false;
		}
		if (this.is_light_novel() != other.is_light_novel()) {
			return false;
		}
		if (this.is_comic() != other.is_comic()) {
			return false;
		}
		final String thisFormatId = this.getFormatId();
		final String otherFormatId = other.getFormatId();
		if (thisFormatId == null ? otherFormatId != null : !thisFormatId.equals(otherFormatId)) {
			return false;
		}
		final String thisProductType = this.getProductType();
		final String otherProductType = other.getProductType();
		if (thisProductType == null ? otherProductType != null : !thisProductType.equals(otherProductType)) {
			return false;
		}
		final String thisExplanation = this.getExplanation();
		final String otherExplanation = other.getExplanation();
		if (thisExplanation == null ? otherExplanation != null : !thisExplanation.equals(otherExplanation)) {
			return false;
		}
		final String thisAuthorName = this.getAuthorName();
		final String otherAuthorName = other.getAuthorName();
		if (thisAuthorName == null ? otherAuthorName != null : !thisAuthorName.equals(otherAuthorName)) {
			return false;
		}
		final String thisAuthorId = this.getAuthorId();
		final String otherAuthorId = other.getAuthorId();
		if (thisAuthorId == null ? otherAuthorId != null : !thisAuthorId.equals(otherAuthorId)) {
			return false;
		}
		final String thisPublisherId = this.getPublisherId();
		final String otherPublisherId = other.getPublisherId();
		if (thisPublisherId == null ? otherPublisherId != null : !thisPublisherId.equals(otherPublisherId)) {
			return false;
		}
		final String thisPublisherName = this.getPublisherName();
		final String otherPublisherName = other.getPublisherName();
		if (thisPublisherName == null ? otherPublisherName != null : !thisPublisherName.equals(otherPublisherName)) {
			return false;
		}
		final String thisGenreId = this.getGenreId();
		final String otherGenreId = other.getGenreId();
		if (thisGenreId == null ? otherGenreId != null : !thisGenreId.equals(otherGenreId)) {
			return false;
		}
		final String thisGenreName = this.getGenreName();
		final String otherGenreName = other.getGenreName();
		if (thisGenreName == null ? otherGenreName != null : !thisGenreName.equals(otherGenreName)) {
			return false;
		}
		final String thisMagazineId = this.getMagazineId();
		final String otherMagazineId = other.getMagazineId();
		if (thisMagazineId == null ? otherMagazineId != null : !thisMagazineId.equals(otherMagazineId)) {
			return false;
		}
		final String thisMagazineName = this.getMagazineName();
		final String otherMagazineName = other.getMagazineName();
		if (thisMagazineName == null ? otherMagazineName != null : !thisMagazineName.equals(otherMagazineName)) {
			return false;
		}
		if (this.isConclusion() != other.isConclusion()) {
			return false;
		}
		if (this.getVolume() != other.getVolume()) {
			return false;
		}
		if (this.getRegularPrice() != other.getRegularPrice()) {
			return false;
		}
		if (this.getSellingPrice() != other.getSellingPrice()) {
			return false;
		}
		// Double.equals differs from ==: two NaN prices match, while 0.0 and -0.0 do not.
		final Double thisLocalPrice = this.getLocal_price();
		final Double otherLocalPrice = other.getLocal_price();
		if (thisLocalPrice == null ? otherLocalPrice != null : !thisLocalPrice.equals(otherLocalPrice)) {
			return false;
		}
		final String thisCurrencyCode = this.getCurrency_code();
		final String otherCurrencyCode = other.getCurrency_code();
		if (thisCurrencyCode == null ? otherCurrencyCode != null : !thisCurrencyCode.equals(otherCurrencyCode)) {
			return false;
		}
		if (this.getBonusCoin() != other.getBonusCoin()) {
			return false;
		}
		if (this.isHasMissionSticker() != other.isHasMissionSticker()) {
			return false;
		}
		final Date thisPermitStart = this.getPermitStart();
		final Date otherPermitStart = other.getPermitStart();
		if (thisPermitStart == null ? otherPermitStart != null : !thisPermitStart.equals(otherPermitStart)) {
			return false;
		}
		// Read straight from the field because it has no plain getter. getFixedPermitEnd and
		// getOriginalPermitEnd return this same value.
		final Date thisPermitEnd = this.permitEnd;
		final Date otherPermitEnd = other.permitEnd;
		if (thisPermitEnd == null ? otherPermitEnd != null : !thisPermitEnd.equals(otherPermitEnd)) {
			return false;
		}
		if (this.isPassedFixedTerm() != other.isPassedFixedTerm()) {
			return false;
		}
		final String thisFixedTerm = this.getFixed_term();
		final String otherFixedTerm = other.getFixed_term();
		if (thisFixedTerm == null ? otherFixedTerm != null : !thisFixedTerm.equals(otherFixedTerm)) {
			return false;
		}
		if (this.isWishList() != other.isWishList()) {
			return false;
		}
		if (this.isDistributionStatus() != other.isDistributionStatus()) {
			return false;
		}
		// Float.compare makes NaN equal to NaN and 0.0f unequal to -0.0f. This matches the
		// Float.floatToIntBits term in hashCode, so equal books still hash alike.
		if (Float.compare(this.getValuation(), other.getValuation()) != 0) {
			return false;
		}
		if (this.getValuationCount() != other.getValuationCount()) {
			return false;
		}
		if (this.getReviewCount() != other.getReviewCount()) {
			return false;
		}
		final String thisSampleBookId = this.getSampleBookId();
		final String otherSampleBookId = other.getSampleBookId();
		if (thisSampleBookId == null ? otherSampleBookId != null : !thisSampleBookId.equals(otherSampleBookId)) {
			return false;
		}
		if (this.getSeries_row() != other.getSeries_row()) {
			return false;
		}
		final String thisSeriesId = this.getSeries_id();
		final String otherSeriesId = other.getSeries_id();
		if (thisSeriesId == null ? otherSeriesId != null : !thisSeriesId.equals(otherSeriesId)) {
			return false;
		}
		final String thisSeriesName = this.getSeries_name();
		final String otherSeriesName = other.getSeries_name();
		if (thisSeriesName == null ? otherSeriesName != null : !thisSeriesName.equals(otherSeriesName)) {
			return false;
		}
		if (this.getExpirationSec() != other.getExpirationSec()) {
			return false;
		}
		final Thumbnails thisThumbnails = this.getThumbnails();
		final Thumbnails otherThumbnails = other.getThumbnails();
		if (thisThumbnails == null ? otherThumbnails != null : !thisThumbnails.equals(otherThumbnails)) {
			return false;
		}
		if (this.isReleaseDate() != other.isReleaseDate()) {
			return false;
		}
		final String thisReading = this.getReading();
		final String otherReading = other.getReading();
		if (thisReading == null ? otherReading != null : !thisReading.equals(otherReading)) {
			return false;
		}
		final String thisProductReading = this.getProductReading();
		final String otherProductReading = other.getProductReading();
		if (thisProductReading == null ? otherProductReading != null : !thisProductReading.equals(otherProductReading)) {
			return false;
		}
		final Integer thisEpisodeVolume = this.getEpisodeVolume();
		final Integer otherEpisodeVolume = other.getEpisodeVolume();
		if (thisEpisodeVolume == null ? otherEpisodeVolume != null : !thisEpisodeVolume.equals(otherEpisodeVolume)) {
			return false;
		}
		final Integer thisNextEpisodeVolume = this.getNextEpisodeVolume();
		final Integer otherNextEpisodeVolume = other.getNextEpisodeVolume();
		if (thisNextEpisodeVolume == null ? otherNextEpisodeVolume != null
				: !thisNextEpisodeVolume.equals(otherNextEpisodeVolume)) {
			return false;
		}
		if (this.getCommentCount() != other.getCommentCount()) {
			return false;
		}
		if (this.getIineCount() != other.getIineCount()) {
			return false;
		}
		if (this.is_new() != other.is_new()) {
			return false;
		}
		if (this.is_read() != other.is_read()) {
			return false;
		}
		if (this.isAllowCharge() != other.isAllowCharge()) {
			return false;
		}
		if (this.isPaymentRequired() != other.isPaymentRequired()) {
			return false;
		}
		if (this.getExpiredOn() != other.getExpiredOn()) {
			return false;
		}
		if (this.isReadingRestricted() != other.isReadingRestricted()) {
			return false;
		}
		if (this.isHasVideo() != other.isHasVideo()) {
			return false;
		}
		// Recurses into the next book's full equals, which in turn compares that book's own nested
		// books.
		final Book thisNextBook = this.getNextBook();
		final Book otherNextBook = other.getNextBook();
		if (thisNextBook == null ? otherNextBook != null : !thisNextBook.equals(otherNextBook)) {
			return false;
		}
		if (this.isComment() != other.isComment()) {
			return false;
		}
		if (this.isIine() != other.isIine()) {
			return false;
		}
		final String thisAuthorComment = this.getAuthorComment();
		final String otherAuthorComment = other.getAuthorComment();
		if (thisAuthorComment == null ? otherAuthorComment != null : !thisAuthorComment.equals(otherAuthorComment)) {
			return false;
		}
		final String thisAuthorProfileImage = this.getAuthorProfileImage();
		final String otherAuthorProfileImage = other.getAuthorProfileImage();
		if (thisAuthorProfileImage == null ? otherAuthorProfileImage != null
				: !thisAuthorProfileImage.equals(otherAuthorProfileImage)) {
			return false;
		}
		if (this.getWayOfRead() != other.getWayOfRead()) {
			return false;
		}
		if (this.getStartPoint() != other.getStartPoint()) {
			return false;
		}
		if (this.isFinOfPurchase() != other.isFinOfPurchase()) {
			return false;
		}
		if (this.isPurchased() != other.isPurchased()) {
			return false;
		}
		final String thisDownloadLimit = this.getDownloadLimit();
		final String otherDownloadLimit = other.getDownloadLimit();
		if (thisDownloadLimit == null ? otherDownloadLimit != null : !thisDownloadLimit.equals(otherDownloadLimit)) {
			return false;
		}
		if (this.isDistribution_region() != other.isDistribution_region()) {
			return false;
		}
		final Book thisPrevBook = this.getPrevBook();
		final Book otherPrevBook = other.getPrevBook();
		if (thisPrevBook == null ? otherPrevBook != null : !thisPrevBook.equals(otherPrevBook)) {
			return false;
		}
		if (this.isPrivateBrand() != other.isPrivateBrand()) {
			return false;
		}
		final Book thisIncludeBook = this.getIncludeBook();
		final Book otherIncludeBook = other.getIncludeBook();
		if (thisIncludeBook == null ? otherIncludeBook != null : !thisIncludeBook.equals(otherIncludeBook)) {
			return false;
		}
		final Book thisCollectingBook = this.getCollectingBook();
		final Book otherCollectingBook = other.getCollectingBook();
		if (thisCollectingBook == null ? otherCollectingBook != null : !thisCollectingBook.equals(otherCollectingBook)) {
			return false;
		}
		final String thisPermitStartString = this.getPermitStartString();
		final String otherPermitStartString = other.getPermitStartString();
		if (thisPermitStartString == null ? otherPermitStartString != null
				: !thisPermitStartString.equals(otherPermitStartString)) {
			return false;
		}
		final String thisPermitEndString = this.getPermitEndString();
		final String otherPermitEndString = other.getPermitEndString();
		if (thisPermitEndString == null ? otherPermitEndString != null
				: !thisPermitEndString.equals(otherPermitEndString)) {
			return false;
		}
		// Compared directly because getName above only reaches bookName when name is empty.
		// Without this check, two books with the same non-empty name but different bookName would
		// be equal.
		final String thisBookName = this.bookName;
		final String otherBookName = other.bookName;
		if (thisBookName == null ? otherBookName != null : !thisBookName.equals(otherBookName)) {
			return false;
		}
		if (this.isEnableAd() != other.isEnableAd()) {
			return false;
		}
		if (this.getBuyEpoch() != other.getBuyEpoch()) {
			return false;
		}
		// Null and Boolean.FALSE count as different, so a book parsed without this key does not
		// equal one where it was explicitly set to false.
		final Boolean thisEnableChangeWayOfRead = this.getEnableChangeWayOfRead();
		final Boolean otherEnableChangeWayOfRead = other.getEnableChangeWayOfRead();
		if (thisEnableChangeWayOfRead == null ? otherEnableChangeWayOfRead != null
				: !thisEnableChangeWayOfRead.equals(otherEnableChangeWayOfRead)) {
			return false;
		}
		return true;
	}

	/**
	 * Walks the same fields in the same order and through the same getters as equals, so books
	 * that are equal always produce the same hash. Each step multiplies by 59 and adds the field's
	 * term, letting int overflow wrap silently.
	 */
	@Override
	public int hashCode() {
		final int PRIME = 59;
		// Worked start: with id null the result becomes 1*59+0 = 59. With name "" and bookName
		// null, getName returns null and the result becomes 59*59+0 = 3481.
		int result = 1;
		final String id = this.getId();
		result = result * PRIME + (id == null ? 0 : id.hashCode());
		final String name = this.getName();
		result = result * PRIME + (name == null ? 0 : name.hashCode());
		final String productId = this.getProductId();
		result = result * PRIME + (productId == null ? 0 : productId.hashCode());
		final String productName = this.getProductName();
		result = result * PRIME + (productName == null ? 0 : productName.hashCode());
		final String thumbnail = this.getThumbnail();
		result = result * PRIME + (thumbnail == null ? 0 : thumbnail.hashCode());
		result = result * PRIME + this.getType();
		// Booleans add 79 for true and 97 for false rather than 1 and 0, so a false field still
		// changes the hash. For example, 3481*59+79 when is_periodic is true.
		result = result * PRIME + (this.is_periodic() ? 79 : 97);
		final String book_unique_id = this.getBook_unique_id();
		result = result * PRIME + (book_unique_id == null ? 0 : book_unique_id.hashCode());
		result = result * PRIME + (this.isNoImage() ? 79 : 97);
		result = result * PRIME + (this.isEnableBuy() ? 79 : 97);
		result = result * PRIME + (this.is_light_novel() ? 79 : 97);
		result = result * PRIME + (this.is_comic() ? 79 : 97);
		final String formatId = this.getFormatId();
		result = result * PRIME + (formatId == null ? 0 : formatId.hashCode());
		final String productType = this.getProductType();
		result = result * PRIME + (productType == null ? 0 : productType.hashCode());
		final String explanation = this.getExplanation();
		result = result * PRIME + (explanation == null ? 0 : explanation.hashCode());
		final String authorName = this.getAuthorName();
		result = result * PRIME + (authorName == null ? 0 : authorName.hashCode());
		final String authorId = this.getAuthorId();
		result = result * PRIME + (authorId == null ? 0 : authorId.hashCode());
		final String publisherId = this.getPublisherId();
		result = result * PRIME + (publisherId == null ? 0 : publisherId.hashCode());
		final String publisherName = this.getPublisherName();
		result = result * PRIME + (publisherName == null ? 0 : publisherName.hashCode());
		final String genreId = this.getGenreId();
		result = result * PRIME + (genreId == null ? 0 : genreId.hashCode());
		final String genreName = this.getGenreName();
		result = result * PRIME + (genreName == null ? 0 : genreName.hashCode());
		final String magazineId = this.getMagazineId();
		result = result * PRIME + (magazineId == null ? 0 : magazineId.hashCode());
		final String magazineName = this.getMagazineName();
		result = result * PRIME + (magazineName == null ? 0 : magazineName.hashCode());
		result = result * PRIME + (this.isConclusion() ? 79 : 97);
		result = result * PRIME + this.getVolume();
		result = result * PRIME + this.getRegularPrice();
		result = result * PRIME + this.getSellingPrice();
		final Double local_price = this.getLocal_price();
		// A null boxed value adds 0, the same term an int field holding 0 would add.
		result = result * PRIME + (local_price == null ? 0 : local_price.hashCode());
		final String currency_code = this.getCurrency_code();
		result = result * PRIME + (currency_code == null ? 0 : currency_code.hashCode());
		result = result * PRIME + this.getBonusCoin();
		result = result * PRIME + (this.isHasMissionSticker() ? 79 : 97);
		final Date permitStart = this.getPermitStart();
		result = result * PRIME + (permitStart == null ? 0 : permitStart.hashCode());
		final Date permitEnd = this.permitEnd;
		result = result * PRIME + (permitEnd == null ? 0 : permitEnd.hashCode());
		result = result * PRIME + (this.isPassedFixedTerm() ? 79 : 97);
		final String fixed_term = this.getFixed_term();
		result = result * PRIME + (fixed_term == null ? 0 : fixed_term.hashCode());
		result = result * PRIME + (this.isWishList() ? 79 : 97);
		result = result * PRIME + (this.isDistributionStatus() ? 79 : 97);
		// Uses the float's raw bits, matching the Float.compare test in equals.
		result = result * PRIME + Float.floatToIntBits(this.getValuation());
		result = result * PRIME + this.getValuationCount();
		result = result * PRIME + this.getReviewCount();
		final String sampleBookId = this.getSampleBookId();
		result = result * PRIME + (sampleBookId == null ? 0 : sampleBookId.hashCode());
		result = result * PRIME + this.getSeries_row();
		final String series_id = this.getSeries_id();
		result = result * PRIME + (series_id == null ? 0 : series_id.hashCode());
		final String series_name = this.getSeries_name();
		result = result * PRIME + (series_name == null ? 0 : series_name.hashCode());
		result = result * PRIME + this.getExpirationSec();
		final Thumbnails thumbnails = this.getThumbnails();
		result = result * PRIME + (thumbnails == null ? 0 : thumbnails.hashCode());
		result = result * PRIME + (this.isReleaseDate() ? 79 : 97);
		final String reading = this.getReading();
		result = result * PRIME + (reading == null ? 0 : reading.hashCode());
		final String productReading = this.getProductReading();
		result = result * PRIME + (productReading == null ? 0 : productReading.hashCode());
		final Integer episodeVolume = this.getEpisodeVolume();
		result = result * PRIME + (episodeVolume == null ? 0 : episodeVolume.hashCode());
		final Integer nextEpisodeVolume = this.getNextEpisodeVolume();
		result = result * PRIME + (nextEpisodeVolume == null ? 0 : nextEpisodeVolume.hashCode());
		result = result * PRIME + this.getCommentCount();
		result = result * PRIME + this.getIineCount();
		result = result * PRIME + (this.is_new() ? 79 : 97);
		result = result * PRIME + (this.is_read() ? 79 : 97);
		result = result * PRIME + (this.isAllowCharge() ? 79 : 97);
		result = result * PRIME + (this.isPaymentRequired() ? 79 : 97);
		result = result * PRIME + this.getExpiredOn();
		result = result * PRIME + (this.isReadingRestricted() ? 79 : 97);
		result = result * PRIME + (this.isHasVideo() ? 79 : 97);
		final Book nextBook = this.getNextBook();
		// Nested books hash recursively, so the full chain of next, previous, included and
		// collecting books feeds into this value.
		result = result * PRIME + (nextBook == null ? 0 : nextBook.hashCode());
		result = result * PRIME + (this.isComment() ? 79 : 97);
		result = result * PRIME + (this.isIine() ? 79 : 97);
		final String authorComment = this.getAuthorComment();
		result = result * PRIME + (authorComment == null ? 0 : authorComment.hashCode());
		final String authorProfileImage = this.getAuthorProfileImage();
		result = result * PRIME + (authorProfileImage == null ? 0 : authorProfileImage.hashCode());
		result = result * PRIME + this.getWayOfRead();
		result = result * PRIME + this.getStartPoint();
		result = result * PRIME + (this.isFinOfPurchase() ? 79 : 97);
		result = result * PRIME + (this.isPurchased() ? 79 : 97);
		final String downloadLimit = this.getDownloadLimit();
		result = result * PRIME + (downloadLimit == null ? 0 : downloadLimit.hashCode());
		result = result * PRIME + (this.isDistribution_region() ? 79 : 97);
		final Book prevBook = this.getPrevBook();
		result = result * PRIME + (prevBook == null ? 0 : prevBook.hashCode());
		result = result * PRIME + (this.isPrivateBrand() ? 79 : 97);
		final Book includeBook = this.getIncludeBook();
		result = result * PRIME + (includeBook == null ? 0 : includeBook.hashCode());
		final Book collectingBook = this.getCollectingBook();
		result = result * PRIME + (collectingBook == null ? 0 : collectingBook.hashCode());
		final String permitStartString = this.getPermitStartString();
		result = result * PRIME + (permitStartString == null ? 0 : permitStartString.hashCode());
		final String permitEndString = this.getPermitEndString();
		result = result * PRIME + (permitEndString == null ? 0 : permitEndString.hashCode());
		// Read from the field directly, mirroring the direct bookName comparison in equals.
		final String bookName = this.bookName;
		result = result * PRIME + (bookName == null ? 0 : bookName.hashCode());
		result = result * PRIME + (this.isEnableAd() ? 79 : 97);
		result = result * PRIME + this.getBuyEpoch();
		final Boolean enableChangeWayOfRead = this.getEnableChangeWayOfRead();
		result = result * PRIME + (enableChangeWayOfRead == null ? 0 : enableChangeWayOfRead.hashCode());
		return result;
	}

	/**
	 * Prints every field in the same order as equals. Nested books print through their own
	 * toString, so the output contains the whole linked chain and any long explanation text in
	 * full.
	 */
	@Override
	public String toString() {
		return "Book(id=" + this.getId() + ", name=" + this.getName() + ", productId=" + this.getProductId()
				+ ", productName=" + this.getProductName() + ", thumbnail=" + this.getThumbnail() + ", type="
				+ this.getType() + ", is_periodic=" + this.is_periodic() + ", book_unique_id="
				+ this.getBook_unique_id() + ", isNoImage=" + this.isNoImage() + ", enableBuy=" + this.isEnableBuy()
				+ ", is_light_novel=" + this.is_light_novel() + ", is_comic=" + this.is_comic() + ", formatId="
				+ this.getFormatId() + ", productType=" + this.getProductType() + ", explanation="
				+ this.getExplanation() + ", authorName=" + this.getAuthorName() + ", authorId=" + this.getAuthorId()
				+ ", publisherId=" + this.getPublisherId() + ", publisherName=" + this.getPublisherName()
				+ ", genreId=" + this.getGenreId() + ", genreName=" + this.getGenreName() + ", magazineId="
				+ this.getMagazineId() + ", magazineName=" + this.getMagazineName() + ", conclusion="
				+ this.isConclusion() + ", volume=" + this.getVolume() + ", regularPrice=" + this.getRegularPrice()
				+ ", sellingPrice=" + this.getSellingPrice() + ", local_price=" + this.getLocal_price()
				+ ", currency_code=" + this.getCurrency_code() + ", bonusCoin=" + this.getBonusCoin()
				+ ", hasMissionSticker=" + this.isHasMissionSticker() + ", permitStart=" + this.getPermitStart()
				+ ", permitEnd=" + this.permitEnd + ", isPassedFixedTerm=" + this.isPassedFixedTerm()
				+ ", fixed_term=" + this.getFixed_term() + ", isWishList=" + this.isWishList()
				+ ", distributionStatus=" + this.isDistributionStatus() + ", valuation=" + this.getValuation()
				+ ", valuationCount=" + this.getValuationCount() + ", reviewCount=" + this.getReviewCount()
				+ ", sampleBookId=" + this.getSampleBookId() + ", series_row=" + this.getSeries_row()
				+ ", series_id=" + this.getSeries_id() + ", series_name=" + this.getSeries_name()
				+ ", expirationSec=" + this.getExpirationSec() + ", thumbnails=" + this.getThumbnails()
				+ ", isReleaseDate=" + this.isReleaseDate() + ", reading=" + this.getReading() + ", productReading="
				+ this.getProductReading() + ", episodeVolume=" + this.getEpisodeVolume() + ", nextEpisodeVolume="
				+ this.getNextEpisodeVolume() + ", commentCount=" + this.getCommentCount() + ", iineCount="
				+ this.getIineCount() + ", is_new=" + this.is_new() + ", is_read=" + this.is_read()
				+ ", allowCharge=" + this.isAllowCharge() + ", paymentRequired=" + this.isPaymentRequired()
				+ ", expiredOn=" + this.getExpiredOn() + ", readingRestricted=" + this.isReadingRestricted()
				+ ", hasVideo=" + this.isHasVideo() + ", nextBook=" + this.getNextBook() + ", isComment="
				+ this.isComment() + ", isIine=" + this.isIine() + ", authorComment=" + this.getAuthorComment()
				+ ", authorProfileImage=" + this.getAuthorProfileImage() + ", wayOfRead=" + this.getWayOfRead()
				+ ", startPoint=" + this.getStartPoint() + ", finOfPurchase=" + this.isFinOfPurchase()
				+ ", isPurchased=" + this.isPurchased() + ", downloadLimit=" + this.getDownloadLimit()
				+ ", distribution_region=" + this.isDistribution_region() + ", prevBook=" + this.getPrevBook()
				+ ", isPrivateBrand=" + this.isPrivateBrand() + ", includeBook=" + this.getIncludeBook()
				+ ", collectingBook=" + this.getCollectingBook() + ", permitStartString="
				+ this.getPermitStartString() + ", permitEndString=" + this.getPermitEndString() + ", bookName="
				+ this.bookName + ", enableAd=" + this.isEnableAd() + ", buyEpoch=" + this.getBuyEpoch()
				+ ", enableChangeWayOfRead=" + this.getEnableChangeWayOfRead() + ")";
	}

	/**
	 * The accessors below return fields unchanged. equals, hashCode and toString call them instead
	 * of the fields, except for permitEnd and bookName, which have no plain getter here.
	 */
	public String getId() {
		return this.id;
	}

	public String getProductId() {
		return this.productId;
	}

	public String getProductName() {
		return this.productName;
	}

	public String getThumbnail() {
		return this.thumbnail;
	}

	public int getType() {
		return this.type;
	}

	public boolean is_periodic() {
		return this.is_periodic;
	}

	public String getBook_unique_id() {
		return this.book_unique_id;
	}

	public boolean isNoImage() {
		return this.isNoImage;
	}

	public boolean isEnableBuy() {
		return this.enableBuy;
	}

	public boolean is_light_novel() {
		return this.is_light_novel;
	}

	public boolean is_comic() {
		return this.is_comic;
	}

	public String getFormatId() {
		return this.formatId;
	}

	public String getProductType() {
		return this.productType;
	}

	public String getExplanation() {
		return this.explanation;
	}

	public String getAuthorName() {
		return this.authorName;
	}

	public String getAuthorId() {
		return this.authorId;
	}

	public String getPublisherId() {
		return this.publisherId;
	}

	public String getPublisherName() {
		return this.publisherName;
	}

	public String getGenreId() {
		return this.genreId;
	}

	public String getGenreName() {
		return this.genreName;
	}

	public String getMagazineId() {
		return this.magazineId;
	}

	public String getMagazineName() {
		return this.magazineName;
	}

	public boolean isConclusion() {
		return this.conclusion;
	}

	public int getVolume() {
		return this.volume;
	}

	public int getRegularPrice() {
		return this.regularPrice;
	}

	public int getSellingPrice() {
		return this.sellingPrice;
	}

	public Double getLocal_price() {
		return this.local_price;
	}

	public String getCurrency_code() {
		return this.currency_code;
	}

	/**
	 * Deprecated, yet still read by equals, hashCode and toString.
	 */
	@Deprecated
	public int getBonusCoin() {
		return this.bonusCoin;
	}

	public boolean isHasMissionSticker() {
		return this.hasMissionSticker;
	}

	public Date getPermitStart() {
		return this.permitStart;
	}

	public boolean isPassedFixedTerm() {
		return this.isPassedFixedTerm;
	}

	public String getFixed_term() {
		return this.fixed_term;
	}

	public boolean isWishList() {
		return this.isWishList;
	}

	public boolean isDistributionStatus() {
		return this.distributionStatus;
	}

	public float getValuation() {
		return this.valuation;
	}

	public int getValuationCount() {
		return this.valuationCount;
	}

	public int getReviewCount() {
		return this.reviewCount;
	}

	public String getSampleBookId() {
		return this.sampleBookId;
	}

	public int getSeries_row() {
		return this.series_row;
	}

	public String getSeries_id() {
		return this.series_id;
	}

	public String getSeries_name() {
		return this.series_name;
	}

	public int getExpirationSec() {
		return this.expirationSec;
	}

	public Thumbnails getThumbnails() {
		return this.thumbnails;
	}

	public boolean isReleaseDate() {
		return this.isReleaseDate;
	}

	public String getReading() {
		return this.reading;
	}

	public String getProductReading() {
		return this.productReading;
	}

	public Integer getEpisodeVolume() {
		return this.episodeVolume;
	}

	public Integer getNextEpisodeVolume() {
		return this.nextEpisodeVolume;
	}

	public int getCommentCount() {
		return this.commentCount;
	}

	public int getIineCount() {
		return this.iineCount;
	}

	public boolean is_new() {
		return this.is_new;
	}

	public boolean is_read() {
		return this.is_read;
	}

	public boolean isAllowCharge() {
		return this.allowCharge;
	}

	public boolean isPaymentRequired() {
		return this.paymentRequired;
	}

	public int getExpiredOn() {
		return this.expiredOn;
	}

	public boolean isReadingRestricted() {
		return this.readingRestricted;
	}

	public boolean isHasVideo() {
		return this.hasVideo;
	}

	public Book getNextBook() {
		return this.nextBook;
	}

	public boolean isComment() {
		return this.isComment;
	}

	public boolean isIine() {
		return this.isIine;
	}

	public String getAuthorComment() {
		return this.authorComment;
	}

	public String getAuthorProfileImage() {
		return this.authorProfileImage;
	}

	public int getWayOfRead() {
		return this.wayOfRead;
	}

	public int getStartPoint() {
		return this.startPoint;
	}

	public boolean isFinOfPurchase() {
		return this.finOfPurchase;
	}

	public boolean isPurchased() {
		return this.isPurchased;
	}

	public String getDownloadLimit() {
		return this.downloadLimit;
	}

	public boolean isDistribution_region() {
		return this.distribution_region;
	}

	public Book getPrevBook() {
		return this.prevBook;
	}

	public boolean isPrivateBrand() {
		return this.isPrivateBrand;
	}

	public Book getIncludeBook() {
		return this.includeBook;
	}

	public Book getCollectingBook() {
		return this.collectingBook;
	}

	public String getPermitStartString() {
		return this.permitStartString;
	}

	public String getPermitEndString() {
		return this.permitEndString;
	}

	public boolean isEnableAd() {
		return this.enableAd;
	}

	public int getBuyEpoch() {
		return this.buyEpoch;
	}

	public Boolean getEnableChangeWayOfRead() {
		return this.enableChangeWayOfRead;
	}

	/**
	 * The setters assign without any checks. None of them keeps a paired value in step:
	 * setPermitStartString leaves permitStart as it was, and setPermitStart leaves the string,
	 * although equals compares both.
	 */
	public void setId(final String id) {
		this.id = id;
	}

	public void setProductId(final String productId) {
		this.productId = productId;
	}

	public void setProductName(final String productName) {
		this.productName = productName;
	}

	public void setThumbnail(final String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setType(final int type) {
		this.type = type;
	}

	/**
	 * Named without the "is" so that it pairs with the is_periodic() reader. set_light_novel,
	 * set_comic, set_new and set_read follow the same pattern.
	 */
	public void set_periodic(final boolean is_periodic) {
		this.is_periodic = is_periodic;
	}

	public void setBook_unique_id(final String book_unique_id) {
		this.book_unique_id = book_unique_id;
	}

	public void setNoImage(final boolean isNoImage) {
		this.isNoImage = isNoImage;
	}

	public void setEnableBuy(final boolean enableBuy) {
		this.enableBuy = enableBuy;
	}

	public void set_light_novel(final boolean is_light_nove) {
		this.is_light_novel = is_light_nove;
	}

	public void set_comic(final boolean is_comic) {
		this.is_comic = is_comic;
	}

	public void setFormatId(final String formatId) {
		this.formatId = formatId;
	}

	public void setProductType(final String productType) {
		this.productType = productType;
	}

	public void setExplanation(final String explanation) {
		this.explanation = explanation;
	}

	public void setAuthorName(final String authorName) {
		this.authorName = authorName;
	}

	public void setAuthorId(final String authorId) {
		this.authorId = authorId;
	}

	public void setPublisherId(final String publisherId) {
		this.publisherId = publisherId;
	}

	public void setPublisherName(final String publisherName) {
		this.publisherName = publisherName;
	}

	public void setGenreId(final String genreId) {
		this.genreId = genreId;
	}

	public void setGenreName(final String genreName) {
		this.genreName = genreName;
	}

	public void setMagazineId(final String magazineId) {
		this.magazineId = magazineId;
	}

	public void setMagazineName(final String magazineName) {
		this.magazineName = magazineName;
	}

	public void setConclusion(final boolean conclusion) {
		this.conclusion = conclusion;
	}

	public void setVolume(final int volume) {
		this.volume = volume;
	}

	public void setRegularPrice(final int regularPrice) {
		this.regularPrice = regularPrice;
	}

	public void setSellingPrice(final int sellingPrice) {
		this.sellingPrice = sellingPrice;
	}

	public void setLocal_price(final Double local_price) {
		this.local_price = local_price;
	}

	public void setCurrency_code(final String currency_code) {
		this.currency_code = currency_code;
	}

	@Deprecated
	public void setBonusCoin(final int bonusCoin) {
		this.bonusCoin = bonusCoin;
	}

	public void setHasMissionSticker(final boolean hasMissionSticker) {
		this.hasMissionSticker = hasMissionSticker;
	}

	public void setPermitStart(final Date permitStart) {
		this.permitStart = permitStart;
	}

	/**
	 * Besides setFromJSON and Gson, this is the only writer of the private permitEnd. It does not
	 * touch permitEndString.
	 */
	public void setPermitEnd(final Date permitEnd) {
		this.permitEnd = permitEnd;
	}

	public void setPassedFixedTerm(final boolean isPassedFixedTerm) {
		this.isPassedFixedTerm = isPassedFixedTerm;
	}

	public void setFixed_term(final String fixed_term) {
		this.fixed_term = fixed_term;
	}

	public void setWishList(final boolean isWishList) {
		this.isWishList = isWishList;
	}

	public void setDistributionStatus(final boolean distributionStatus) {
		this.distributionStatus = distributionStatus;
	}

	public void setValuation(final float valuation) {
		this.valuation = valuation;
	}

	public void setValuationCount(final int valuationCount) {
		this.valuationCount = valuationCount;
	}

	public void setReviewCount(final int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public void setSampleBookId(final String sampleBookId) {
		this.sampleBookId = sampleBookId;
	}

	public void setSeries_row(final int series_row) {
		this.series_row = series_row;
	}

	public void setSeries_id(final String series_id) {
		this.series_id = series_id;
	}

	public void setSeries_name(final String series_name) {
		this.series_name = series_name;
	}

	public void setExpirationSec(final int expirationSec) {
		this.expirationSec = expirationSec;
	}

	public void setThumbnails(final Thumbnails thumbnails) {
		this.thumbnails = thumbnails;
	}

	public void setReleaseDate(final boolean isReleaseDate) {
		this.isReleaseDate = isReleaseDate;
	}

	public void setReading(final String reading) {
		this.reading = reading;
	}

	public void setProductReading(final String productReading) {
		this.productReading = productReading;
	}

	public void setEpisodeVolume(final Integer episodeVolume) {
		this.episodeVolume = episodeVolume;
	}

	public void setNextEpisodeVolume(final Integer nextEpisodeVolume) {
		this.nextEpisodeVolume = nextEpisodeVolume;
	}

	public void setCommentCount(final int commentCount) {
		this.commentCount = commentCount;
	}

	public void setIineCount(final int iineCount) {
		this.iineCount = iineCount;
	}

	public void set_new(final boolean is_new) {
		this.is_new = is_new;
	}

	public void set_read(final boolean is_read) {
		this.is_read = is_read;
	}

	public void setAllowCharge(final boolean allowCharge) {
		this.allowCharge = allowCharge;
	}

	public void setPaymentRequired(final boolean paymentRequired) {
		this.paymentRequired = paymentRequired;
	}

	public void setExpiredOn(final int expiredOn) {
		this.expiredOn = expiredOn;
	}

	public void setReadingRestricted(final boolean readingRestricted) {
		this.readingRestricted = readingRestricted;
	}

	public void setHasVideo(final boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	public void setNextBook(final Book nextBook) {
		this.nextBook = nextBook;
	}

	public void setComment(final boolean isComment) {
		this.isComment = isComment;
	}

	public void setIine(final boolean isIine) {
		this.isIine = isIine;
	}

	public void setAuthorComment(final String authorComment) {
		this.authorComment = authorComment;
	}

	public void setAuthorProfileImage(final String authorProfileImage) {
		this.authorProfileImage = authorProfileImage;
	}

	public void setWayOfRead(final int wayOfRead) {
		this.wayOfRead = wayOfRead;
	}

	public void setStartPoint(final int startPoint) {
		this.startPoint = startPoint;
	}

	public void setFinOfPurchase(final boolean finOfPurchase) {
		this.finOfPurchase = finOfPurchase;
	}

	public void setPurchased(final boolean isPurchased) {
		this.isPurchased = isPurchased;
	}

	public void setDownloadLimit(final String downloadLimit) {
		this.downloadLimit = downloadLimit;
	}

	public void setDistribution_region(final boolean distribution_region) {
		this.distribution_region = distribution_region;
	}

	public void setPrevBook(final Book prevBook) {
		this.prevBook = prevBook;
	}

	public void setPrivateBrand(final boolean isPrivateBrand) {
		this.isPrivateBrand = isPrivateBrand;
	}

	public void setIncludeBook(final Book includeBook) {
		this.includeBook = includeBook;
	}

	public void setCollectingBook(final Book collectingBook) {
		this.collectingBook = collectingBook;
	}

	public void setPermitStartString(final String permitStartString) {
		this.permitStartString = permitStartString;
	}

	public void setPermitEndString(final String permitEndString) {
		this.permitEndString = permitEndString;
	}

	/**
	 * name takes priority in getName, so a value set here is visible through getName only while
	 * name is null or empty.
	 */
	public void setBookName(final String bookName) {
		this.bookName = bookName;
	}

	/**
	 * Setting a non-empty name hides bookName from getName but not from equals, which compares
	 * bookName directly.
	 */
	public void setName(final String name) {
		this.name = name;
	}

	public void setEnableAd(final boolean enableAd) {
		this.enableAd = enableAd;
	}

	public void setBuyEpoch(final int buyEpoch) {
		this.buyEpoch = buyEpoch;
	}

	public void setEnableChangeWayOfRead(final Boolean enableChangeWayOfRead) {
		this.enableChangeWayOfRead = enableChangeWayOfRead;
	}

	/**
	 * Updates this object in place and follows three patterns. Most keys are assigned only when
	 * present and non-null, otherwise the old value stays. volume, valuation, name, finOfPurchase
	 * and isPurchased are reset when their key is missing. The JSONUtils-based fields are assigned
	 * on every call. thumbnails, productReading, bookName, enableAd, buyEpoch and
	 * enableChangeWayOfRead are never touched. A typed getter that cannot convert its value throws
	 * JSONException, leaving the fields set before that point changed.
	 */
	@Deprecated
	public void setFromJSON(JSONObject book) throws JSONException {

		// "title" goes into productName, but "product_name" is read later and overwrites it when
		// both keys are present.
		if (book.has("title") && !book.isNull("title")) {
			productName = book.getString("title");
		}
		if (book.has("author_name") && !book.isNull("author_name")) {
			authorName = book.getString("author_name");
		}
		if (book.has("author_id") && !book.isNull("author_id")) {
			authorId = book.getString("author_id");
		}
		if (book.has("regular_price") && !book.isNull("regular_price")) {
			regularPrice = book.getInt("regular_price");
		}
		// The raw text is kept and then parsed. Both the string and the Date come from the same
		// input, so they stay in step on this path.
		if (book.has("permit_start") && !book.isNull("permit_start")) {
			permitStartString = book.getString("permit_start");
			permitStart = DateFormatUtils.parse(permitStartString);
		}
		if (book.has("permit_end") && !book.isNull("permit_end")) {
			permitEndString = book.getString("permit_end");
			permitEnd = DateFormatUtils.parse(permitEndString);
		}

		if (book.has("magazine_name") && !book.isNull("magazine_name")) {
			magazineName = book.getString("magazine_name");
		}
		if (book.has("conclusion") && !book.isNull("conclusion")) {
			conclusion = book.getBoolean("conclusion");
		}
		if (book.has("sample_book_id") && !book.isNull("sample_book_id")) {
			sampleBookId = book.getString("sample_book_id");
		}
		if (book.has("product_id") && !book.isNull("product_id")) {
			productId = book.getString("product_id");
		}
		if (book.has("id") && !book.isNull("id")) {
			id = book.getString("id");
		}
		if (book.has("genre_name") && !book.isNull("genre_name")) {
			genreName = book.getString("genre_name");
		}
		if (book.has("publisher_id") && !book.isNull("publisher_id")) {
			publisherId = book.getString("publisher_id");
		}
		// A missing or null "volume" resets the field to 0 rather than keeping an earlier value.
		if (book.has("volume") && !book.isNull("volume")) {
			volume = book.getInt("volume");
		}
		else {
			volume = 0;
		}
		// Precedence is "name", then "book_name", then "". For {"book_name":"Vol 2"} the result is
		// name = "Vol 2". With neither key, name becomes the empty string, never null, so getName
		// then falls back to bookName.
		if (book.has("name") && !book.isNull("name")) {
			name = book.getString("name");
		}
		else if (book.has("book_name") && !book.isNull("book_name")) {
			name = book.getString("book_name");
		}
		else {
			name = "";
		}
		if (book.has("magazine_id") && !book.isNull("magazine_id")) {
			magazineId = book.getString("magazine_id");
		}
		if (book.has("valuation") && !book.isNull("valuation")) {
			// The JSON number is read as a double and narrowed to float. A missing or null value
			// resets the field to 0.
			valuation = (float) book.getDouble("valuation");
		}
		else {
			valuation = 0;
		}
		if (book.has("genre_id") && !book.isNull("genre_id")) {
			genreId = book.getString("genre_id");
		}
		if (book.has("publisher_name") && !book.isNull("publisher_name")) {
			publisherName = book.getString("publisher_name");
		}
		if (book.has("bonus_coin") && !book.isNull("bonus_coin")) {
			bonusCoin = book.getInt("bonus_coin");
		}
		if (book.has("explanation") && !book.isNull("explanation")) {
			explanation = book.getString("explanation");
		}
		if (book.has("reading") && !book.isNull("reading")) {
			reading = book.getString("reading");
		}
		if (book.has("selling_price") && !book.isNull("selling_price")) {
			sellingPrice = book.getInt("selling_price");
		}
		// Runs after the "title" check, so when both keys are present "product_name" decides
		// productName.
		if (book.has("product_name") && !book.isNull("product_name")) {
			productName = book.getString("product_name");
		}
		// Cleared before the read, so a missing key turns an earlier true into false. Most other
		// booleans here keep their previous value when the key is missing.
		finOfPurchase = false;
		if (book.has("fin_of_purchase") && !book.isNull("fin_of_purchase")) {
			finOfPurchase = book.getBoolean("fin_of_purchase");
		}
		isPurchased = false;
		if (book.has("is_purchased") && !book.isNull("is_purchased")) {
			isPurchased = book.getBoolean("is_purchased");
		}
		// Each nested object is parsed into a fresh Book that starts from the field initializers,
		// replacing any earlier reference. When the key is missing or null, the previous nested
		// book is kept.
		if (book.has("next_book") && !book.isNull("next_book")) {
			nextBook = new Book();
			nextBook.setFromJSON(book.getJSONObject("next_book"));
		}
		if (book.has("include_book") && !book.isNull("include_book")) {
			includeBook = new Book();
			includeBook.setFromJSON(book.getJSONObject("include_book"));
		}
		if (book.has("collecting") && !book.isNull("collecting")) {
			collectingBook = new Book();
			collectingBook.setFromJSON(book.getJSONObject("collecting"));
		}
		if (book.has("download_limit") && !book.isNull("download_limit")) {
			downloadLimit = book.getString("download_limit");
		}
		// When the key is absent, the field keeps its current value, which is true for a newly
		// constructed Book.
		if (book.has("distribution_status") && !book.isNull("distribution_status")) {
			distributionStatus = book.getBoolean("distribution_status");
		}
		if (book.has("has_mission_sticker") && !book.isNull("has_mission_sticker")) {
			hasMissionSticker = book.getBoolean("has_mission_sticker");
		}
		if (book.has("is_passed_fixed_term") && !book.isNull("is_passed_fixed_term")) {
			isPassedFixedTerm = book.getBoolean("is_passed_fixed_term");
		}
		if (book.has("fixed_term") && !book.isNull("fixed_term")) {
			fixed_term = book.getString("fixed_term");
		}
		if (book.has("is_wish_list") && !book.isNull("is_wish_list")) {
			isWishList = book.getBoolean("is_wish_list");
		}
		if (book.has("is_periodic") && !book.isNull("is_periodic")) {
			is_periodic = book.getBoolean("is_periodic");
		}
		if (book.has("book_unique_id") && !book.isNull("book_unique_id")) {
			book_unique_id = book.getString("book_unique_id");
		}
		if (book.has("series_row") && !book.isNull("series_row")) {
			series_row = book.getInt("series_row");
		}
		if (book.has("is_light_novel") && !book.isNull("is_light_novel")) {
			is_light_novel = book.getBoolean("is_light_novel");
		}
		if (book.has("is_comic") && !book.isNull("is_comic")) {
			is_comic = book.getBoolean("is_comic");
		}
		if (book.has("series_id") && !book.isNull("series_id")) {
			series_id = book.getString("series_id");
		}
		if (book.has("series_name") && !book.isNull("series_name")) {
			series_name = book.getString("series_name");
		}
		if (book.has("is_new") && !book.isNull("is_new")) {
			is_new = book.getBoolean("is_new");
		}
		if (book.has("thumbnail") && !book.isNull("thumbnail")) {
			thumbnail = book.getString("thumbnail");
		}
		if (book.has("is_read") && !book.isNull("is_read")) {
			is_read = book.getBoolean("is_read");
		}
		if (book.has("is_release_date") && !book.isNull("is_release_date")) {
			isReleaseDate = book.getBoolean("is_release_date");
		}
		if (book.has("expiration_sec") && !book.isNull("expiration_sec")) {
			expirationSec = book.getInt("expiration_sec");
		}
		if (book.has("payment_required") && !book.isNull("payment_required")) {
			paymentRequired = book.getBoolean("payment_required");
		}
		if (book.has("allow_charge") && !book.isNull("allow_charge")) {
			allowCharge = book.getBoolean("allow_charge");
		}
		if (book.has("reading_restricted") && !book.isNull("reading_restricted")) {
			readingRestricted = book.getBoolean("reading_restricted");
		}
		if (book.has("distribution_region") && !book.isNull("distribution_region")) {
			distribution_region = book.getBoolean("distribution_region");
		}
		if (book.has("currency_code") && !book.isNull("currency_code")) {
			currency_code = book.getString("currency_code");
		}
		if (book.has("local_price") && !book.isNull("local_price")) {
			local_price = book.getDouble("local_price");
		}
		if (book.has("expired_on") && !book.isNull("expired_on")) {
			expiredOn = book.getInt("expired_on");
		}
		// These assignments are unconditional, so whatever JSONUtils returns for a missing key
		// replaces the previous value on every call.
		reviewCount = JSONUtils.getInt(book, "review_count");
		commentCount = JSONUtils.getInt(book, "comment_count");
		type = JSONUtils.getInt(book, "type");
		formatId = JSONUtils.getString(book, "format_id");
		iineCount = JSONUtils.getInt(book, "iine_count");
		productType = JSONUtils.getString(book, "product_type");
		// Parsed the same way as next_book, into a fresh Book, and only when the key is present
		// and non-null.
		if (book.has("prev_book") && !book.isNull("prev_book")) {
			prevBook = new Book();
			prevBook.setFromJSON(book.getJSONObject("prev_book"));
		}
		startPoint = JSONUtils.getInt(book, "start_point");
		wayOfRead = JSONUtils.getInt(book, "way_of_read");
		isComment = JSONUtils.getBoolean(book, "is_comment");
		isIine = JSONUtils.getBoolean(book, "is_iine");
		authorComment = JSONUtils.getString(book, "author_comment");
		authorProfileImage = JSONUtils.getString(book, "author_profile_image");
		valuationCount = JSONUtils.getInt(book, "valuation_count");

		// Autoboxed from getInt. When the key is missing, an earlier value stays, and a fresh Book
		// keeps null.
		if (book.has("episode_volume") && !book.isNull("episode_volume")) {
			episodeVolume = book.getInt("episode_volume");
		}
		if (book.has("next_episode_volume") && !book.isNull("next_episode_volume")) {
			nextEpisodeVolume = book.getInt("next_episode_volume");
		}
		if (book.has("is_no_image") && !book.isNull("is_no_image")) {
			isNoImage = book.getBoolean("is_no_image");
		}
		if (book.has("enable_buy") && !book.isNull("enable_buy")) {
			enableBuy = book.getBoolean("enable_buy");
		}
		if (book.has("has_video") && !book.isNull("has_video")) {
			hasVideo = book.getBoolean("has_video");
		}
		if (book.has("is_private_brand") && !book.isNull("is_private_brand")) {
			isPrivateBrand = book.getBoolean("is_private_brand");
		}
	}

	/**
	 * Joins productName and name with one space. With productName "Series" and name "3" the result
	 * is "Series 3". An empty productName returns name as it is, possibly null or empty. This
	 * reads the raw name field, not getName, so bookName is never used here.
	 */
	public String getDisplayName() {
		if (TextUtils.isEmpty(productName)) {
			return name;
		}
		else {
			if (TextUtils.isEmpty(name)) {
				return productName;
			}
			else {
				return productName + " " + name;
			}
		}
	}

	/**
	 * Rounds down to a whole number, still as a float: 3.7 gives 3.0 and -0.5 gives -1.0.
	 */
	public float getFloorValuation() {
		return (float) Math.floor(valuation);
	}

	/**
	 * TextUtils.isEmpty covers both null and "", so either one returns null without calling the
	 * parser. Otherwise the text is parsed again on every call.
	 */
	public Date getDownloadLimitDate() {
		if (TextUtils.isEmpty(downloadLimit)) {
			return null;
		}
		return DateFormatUtils.parse(downloadLimit);
	}

	/**
	 * 閲覧許可期限を取得します。
	 */
	public Date getFixedPermitEnd() {
		// Whichever way AppConfig.isFeatureEnabled answers, the result is the raw permitEnd field,
		// the same value getOriginalPermitEnd returns.
		if (AppConfig.isFeatureEnabled()) {
			return permitEnd;
		}
		else {
			return permitEnd;
		}
	}

	/**
	 * permitEndを返します。
	 * 
	 * @return permitEnd
	 */
	public Date getOriginalPermitEnd() {
		return permitEnd;
	}

	/**
	 * super.clone copies every field by reference. Only nextBook is replaced with its own clone,
	 * recursively down its chain. prevBook, includeBook, collectingBook, thumbnails and the Date
	 * fields stay shared, so changing one of those objects in place shows through both copies.
	 */
	@Override
	public Book clone() {
		try {
			final Book cloned = (Book) super.clone();

			if (nextBook != null) {
				cloned.nextBook = nextBook.clone();
			}
			return cloned;
		}
		catch (CloneNotSupportedException e) {
			// Book implements Cloneable, so super.clone does not throw here. The catch exists only
			// because the checked exception has to be handled.
			return null;
		}
	}

	/**
	 * Reports distributionStatus as it stands: true by default, and false only when explicitly
	 * parsed or set so.
	 */
	public boolean hasDistributed() {
		return distributionStatus;
	}

	/**
	 * Falls back to bookName when name is null or empty, so a record that sets only one of the two
	 * still has a name. equals, hashCode and toString all read the name through here.
	 */
	public String getName() {
		if (!TextUtils.isEmpty(name)) {
			return name;
		}
		return bookName;
	}

	/**
	 * The checks are ordered. readingRestricted returns true before anything else. Next, a
	 * non-zero expiredOn returns false. Only after that does allowCharge decide. Example:
	 * readingRestricted false, expiredOn 0 and allowCharge true gives true, while the same book
	 * with expiredOn 5 gives false.
	 */
	public boolean needShowPurchaseConfirm() {
		if (readingRestricted) {
			return true;
		}

		if (expiredOn != 0) {
			return false;
		}

		if (!allowCharge) {
			return false;
		}

		return true;
	}
}
