/*
 * Holds one product's catalog data as sent by the server. It is filled either by Gson through the
 * @SerializedName keys or by hand through setFromJSON, which reads each key with JSONUtils
 * helpers. setFromJSON assigns boxed or defaulted fields only when their key is present and
 * non-null. The remaining methods derive display values from those fields: a readable theme color,
 * the series-or-product title, a floored rating, a square thumbnail URL, distribution state and
 * the seconds left in a waiting period. Instances are Serializable, so they can be handed whole
 * between components.
 */
package jp.quatenex.linemanga.android.data;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.linemanga.android.LineManga;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;
import jp.quatenex.linemanga.android.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable after fields are added or removed; changing
     * it makes previously serialized Product data fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 8531245737641223335L;

    public String magazine_name;
    public String reading;
    public String publisher_id;
    public String explanation;
    public String genre_name;
    public int product_type;
    @SerializedName(value = "campaign_started_on") public String campaignStartedOn;
    @SerializedName(value = "campaign_finished_on") public String campaignFinishedOn;
    @SerializedName(value = "campaign_book_count") public int campaignBookCount;
    public boolean is_periodic;
    public String id;
    public int type;
    public String publisher_name;
    public String thumbnail;
    public String magazine_id;
    public String name;
    public String bookName;
    public String periodic_description;
    public String author_name;
    public boolean conclusion;
    public String author_id;
    public String genre_id;
    /**
     * Starts at 1, the one value hasDistributed treats as distributed, so an instance from the
     * no-arg constructor counts as distributed until a status is set; setFromJSON overwrites it
     * from distribution_status without a presence check.
     */
    @SerializedName(value="distribution_status") private int distributionStatus = 1;
    /**
     * This default and enableBuy's true survive setFromJSON when the key is absent or null,
     * because both are assigned only under a has() and isNull() guard.
     */
    @SerializedName(value = "is_no_image") public boolean isNoImage = false;
    @SerializedName(value = "enable_buy") public boolean enableBuy = true;

    @SerializedName(value = "way_of_read") public int wayOfRead;
    @SerializedName(value = "end_of_waiting_time") public int endOfWaitingTime;
    @SerializedName(value = "waiting_time") public int waitingTime;
    @SerializedName(value = "enable_time_shortening") public boolean enableTimeShortening;

    @SerializedName(value = "enable_friend_share") public boolean enableFriendShare;
    @SerializedName(value = "friend_share_shortened_time") public int friendShareShortenedTime;
    @SerializedName(value = "friend_share_max") public int friendShareMax;
    @SerializedName(value = "enable_video_reward") public boolean enableMovieReward;
    @SerializedName(value = "can_video_reward") public boolean canVideoReward;
    @SerializedName(value = "enable_video_reward_max_count") public int maxEnableMovieReward;
    @SerializedName(value = "video_reward_shorten_time") public int movieRewardShortenTime;

    @SerializedName(value = "is_completed") public boolean isCompleted;
    /**
     * Boxed so null can mean the server sent no value; setFromJSON assigns it only when
     * last_episode_volume is present and non-null, so callers must check for null before unboxing.
     */
    @SerializedName(value = "last_episode_volume") public Integer lastEpisodeVolume;
    public float valuation;
    public boolean has_mission_sticker;

    @SerializedName(value = "expiration_term") public int  expirationTerm;
    @SerializedName(value = "expiration_days") public int  expirationDays;

    public String caption;

    @SerializedName(value = "book_id_one_volume") public String bookIdOneVolume;
    @SerializedName(value = "sample_book_id_one_volume") public String sampleBookIdOneVolume;

    public String brief;

    @SerializedName(value="theme_color_main")
    public String themeColorMain;
    @SerializedName(value="theme_color_sub")
    public String themeColorSub;
    @SerializedName(value = "thumbnail_periodic_square_1")
    public String thumbnailPeriodicSquare1;
    @SerializedName(value = "thumbnail_periodic_square_1_background_color")
    public String thumbnailPeriodicSquare1BackgroundColor;
    @SerializedName(value = "thumbnail_periodic_square_2")
    public String thumbnailPeriodicSquare2;
    @SerializedName(value = "thumbnail_periodic_square_2_background_color")
    public String thumbnailPeriodicSquare2BackgroundColor;
    @SerializedName(value = "thumbnail_periodic_landscape_1")
    public String thumbnailPeriodicLandscape1;
    @SerializedName(value = "thumbnail_periodic_landscape_1_background_color")
    public String thumbnailPeriodicLandscape1BackgroundColor;
    @SerializedName(value = "thumbnail_periodic_landscape_3")
    public String thumbnailPeriodicLandscape3;
    @SerializedName(value = "thumbnail_periodic_landscape_3_background_color")
    public String thumbnailPeriodicLandscape3BackgroundColor;
    @SerializedName(value = "thumbnail_periodic_landscape_5")
    public String thumbnailPeriodicLandscape5;
    @SerializedName(value = "thumbnail_periodic_landscape_5_background_color")
    public String thumbnailPeriodicLandscape5BackgroundColor;
    /**
     * Not read by setFromJSON, so only a Gson parse fills it, from the key thumbnails; while it is
     * null getSquareThumb falls back to the flat thumbnail URL.
     */
    public Thumbnails thumbnails;

    public String series_name;
    @SerializedName(value="is_subscribed")public boolean isSubScribed;
    public int last_volume;
    public boolean is_new;
    public boolean has_new_episode;
    public boolean is_light_novel;
    public boolean is_comic;
    /**
     * Boxed like lastEpisodeVolume: null until a present, non-null distribution_count arrives or
     * setDistributionCount is called.
     */
    private Integer distribution_count;

    @SerializedName(value="mission_sticker") public MissionSticker missionSticker;

    @SerializedName(value="is_private_brand") public boolean isPrivateBrand;

    @SerializedName(value="iine_count") public int iineCount;
    @SerializedName(value="review_count") public int reviewCount;
    @SerializedName(value="commend_count") public int commentCount;
    @SerializedName(value="valuation_count") public int valuationCount;
    /**
     * Boxed so null can mean the server gave no choice; set only under the has() and isNull()
     * guard in setFromJSON.
     */
    @SerializedName(value = "enable_change_way_of_read") public Boolean enableChangeWayOfRead;

    /**
     * Filled only by Gson; setFromJSON does not read permit_end_of_last_volume.
     */
    @SerializedName(value = "permit_end_of_last_volume") public long permitEndOfLastVolume;	// 貸出期限
    /**
     * Transient, so Java serialization and Gson's default exclusion both skip it, and nothing in
     * this class assigns it; it is null after either kind of deserialization until a caller sets
     * it.
     */
    public transient Date permitEnd;

    @SerializedName(value = "is_campaign") public boolean isCampaign;	// キャンペーン
    @SerializedName(value = "modify_date") public Date modifyDate;	// 更新日時
	/** 本の背景色 */
	@SerializedName(value = "background_color") public String backgroundColor;

	public boolean enable_ads; // 広告配信許可フラグ
    @SerializedName(value = "is_release_date") public boolean isReleaseDate;

	public Product(){}

    /**
     * themeColorMainを元に読める色を返す。<br>
     * 透明度は無視される。<br>
     *
     * @param isText 背景色上に乗せるのはテキストかボタンか
     * @return 読める色
     */
    public int getThemeColorMain(boolean isText) {

        // TextUtils.isEmpty treats null and "" alike; both fall back to white for text and black
        // for buttons before any parsing happens.
        if(TextUtils.isEmpty(themeColorMain)){
            // デフォルト色セット
            return Color.parseColor(isText ? "#ffffff" : "#000000");
        }

        // Parsed outside the try below, so a string that Color.parseColor rejects throws
        // IllegalArgumentException to the caller.
        int color = Color.parseColor(themeColorMain);
        // 8ビットずつ読み出し
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b = (color >>  0) & 0xFF;

        // 輝度を計算
        float brightness = 0.299F*r + 0.587F*g + 0.114F*b;

        try {
            // Groups as isText && ((gray && r < 100) || brightness < 100), so a dark main color
            // turns text mid gray. Example: #FF0000 with isText true has brightness 76.2 and
            // returns #666666, while with isText false it skips this branch and, not being light,
            // comes back as red.
            if (isText && (r == g && g == b && r < 100 || brightness < 100)) {
                return Color.parseColor("#666666");
            } else if ((r == g && g == b && r > 220 || brightness > 220)) {
                return Color.parseColor("#cccccc");
            }
        } catch(Exception ex) {

        }

        // Colors between the two thresholds, and dark colors when isText is false, are returned
        // exactly as parsed.
        return color;
    }

	public Product(JSONObject obj) throws JSONException{
		this();
		// All parsing is delegated, so a JSONException thrown by setFromJSON propagates out of the
		// constructor.
		setFromJSON(obj);
	}

    /**
     * Most keys are read through JSONUtils without a presence check. Boxed fields and fields with
     * meaningful defaults are assigned only when the key is present and non-null, so an absent key
     * leaves their current value. Calling this again on an existing instance therefore keeps
     * earlier guarded values whenever the new JSON omits them. The fields thumbnails, bookName and
     * permitEndOfLastVolume are never read here.
     */
    public void setFromJSON(JSONObject jobj) throws JSONException {

    	magazine_name = JSONUtils.getString(jobj, "magazine_name");
        reading = JSONUtils.getString(jobj, "reading");
        publisher_id = JSONUtils.getString(jobj,"publisher_id");
        explanation = JSONUtils.getString(jobj,"explanation");
        genre_name = JSONUtils.getString(jobj,"genre_name");
        product_type = JSONUtils.getInt(jobj,"product_type");
        campaignStartedOn = JSONUtils.getString(jobj,"campaign_started_on");
        campaignFinishedOn = JSONUtils.getString(jobj,"campaign_finished_on");
        campaignBookCount = JSONUtils.getInt(jobj,"campaign_book_count");
        is_periodic = JSONUtils.getBoolean(jobj, "is_periodic");
        id = JSONUtils.getString(jobj, "id");
        type = JSONUtils.getInt(jobj, "type");
        publisher_name = JSONUtils.getString(jobj, "publisher_name");
        thumbnail = JSONUtils.getString(jobj, "thumbnail");
        magazine_id = JSONUtils.getString(jobj, "magazine_id");
        name = JSONUtils.getString(jobj, "name");
        periodic_description = JSONUtils.getString(jobj, "periodic_description");
        author_name = JSONUtils.getString(jobj, "author_name");
        conclusion = JSONUtils.getBoolean(jobj, "conclusion");
        author_id = JSONUtils.getString(jobj, "author_id");
        genre_id = JSONUtils.getString(jobj, "genre_id");
        distributionStatus = JSONUtils.getInt(jobj, "distribution_status");
        wayOfRead = JSONUtils.getInt(jobj, "way_of_read");
        endOfWaitingTime = JSONUtils.getInt(jobj, "end_of_waiting_time");
        waitingTime = JSONUtils.getInt(jobj, "waiting_time");
        enableTimeShortening = JSONUtils.getBoolean(jobj, "enable_time_shortening");
        enableFriendShare = JSONUtils.getBoolean(jobj, "enable_friend_share");
        friendShareShortenedTime = JSONUtils.getInt(jobj, "friend_share_shortened_time");
        friendShareMax = JSONUtils.getInt(jobj, "friend_share_max");
        enableMovieReward = JSONUtils.getBoolean(jobj, "enable_video_reward");
        canVideoReward = JSONUtils.getBoolean(jobj, "can_video_reward");
        maxEnableMovieReward = JSONUtils.getInt(jobj, "enable_video_reward_max_count");
        movieRewardShortenTime = JSONUtils.getInt(jobj, "video_reward_shorten_time");
        isCompleted = JSONUtils.getBoolean(jobj, "is_completed");
        // The JSON number comes back as a double and is narrowed to float; getFloorValuation later
        // floors this value.
        valuation = (float)JSONUtils.getDouble(jobj, "valuation");
        has_mission_sticker = JSONUtils.getBoolean(jobj, "has_mission_sticker");
        bookIdOneVolume = JSONUtils.getString(jobj, "book_id_one_volume");
        caption = JSONUtils.getString(jobj, "caption");
        expirationTerm = JSONUtils.getInt(jobj, "expiration_term");
        expirationDays = JSONUtils.getInt(jobj, "expiration_days");
        themeColorMain = JSONUtils.getString(jobj, "theme_color_main");
        themeColorSub = JSONUtils.getString(jobj, "theme_color_sub");
        thumbnailPeriodicSquare1 = JSONUtils.getString(jobj, "thumbnail_periodic_square_1");
        thumbnailPeriodicSquare1BackgroundColor = JSONUtils.getString(jobj, "thumbnail_periodic_square_1_background_color");
        thumbnailPeriodicSquare2 = JSONUtils.getString(jobj, "thumbnail_periodic_square_2");
        thumbnailPeriodicSquare2BackgroundColor = JSONUtils.getString(jobj, "thumbnail_periodic_square_2_background_color");
        thumbnailPeriodicLandscape1 = JSONUtils.getString(jobj, "thumbnail_periodic_landscape_1");
        thumbnailPeriodicLandscape1BackgroundColor = JSONUtils.getString(jobj, "thumbnail_periodic_landscape_1_background_color");
        thumbnailPeriodicLandscape3 = JSONUtils.getString(jobj, "thumbnail_periodic_landscape_3");
        thumbnailPeriodicLandscape3BackgroundColor = JSONUtils.getString(jobj, "thumbnail_periodic_landscape_3_background_color");
        thumbnailPeriodicLandscape5 = JSONUtils.getString(jobj, "thumbnail_periodic_landscape_5");
        thumbnailPeriodicLandscape5BackgroundColor = JSONUtils.getString(jobj, "thumbnail_periodic_landscape_5_background_color");
        series_name = JSONUtils.getString(jobj, "series_name");
        isSubScribed = JSONUtils.getBoolean(jobj, "is_subscribed");
        last_volume = JSONUtils.getInt(jobj, "last_volume");
        is_new = JSONUtils.getBoolean(jobj, "is_new");
        has_new_episode = JSONUtils.getBoolean(jobj, "has_new_episode");
        is_light_novel = JSONUtils.getBoolean(jobj, "is_light_novel");
        is_comic = JSONUtils.getBoolean(jobj, "is_comic");

        if(jobj.has("distribution_count") && !jobj.isNull("distribution_count")) {
        	// org.json getInt throws JSONException if the value cannot be read as a number,
        	// aborting the rest of the parse.
        	distribution_count = jobj.getInt("distribution_count");
        }

        if (jobj.has("mission_sticker") && !jobj.isNull("mission_sticker")) {
            // getJSONObject throws JSONException when mission_sticker is not an object. The nested
            // object is turned back into text and mapped by the app-wide Gson, so MissionSticker's
            // own field mapping applies.
            JSONObject missionSticker = jobj.getJSONObject("mission_sticker");
            this.missionSticker = LineManga.getGson().fromJson(missionSticker.toString(), MissionSticker.class);
        }

        isPrivateBrand = JSONUtils.getBoolean(jobj,"is_private_brand");
        iineCount = JSONUtils.getInt(jobj, "iine_count");
        commentCount = JSONUtils.getInt(jobj, "comment_count");
        sampleBookIdOneVolume = JSONUtils.getString(jobj,"sample_book_id_one_volume");
        reviewCount = JSONUtils.getInt(jobj, "review_count");
        valuationCount = JSONUtils.getInt(jobj, "valuation_count");

        if (jobj.has("last_episode_volume") && !jobj.isNull("last_episode_volume")) {
            lastEpisodeVolume = jobj.getInt("last_episode_volume");
        }

        isCampaign = JSONUtils.getBoolean(jobj, "is_campaign");

        if (jobj.has("enable_change_way_of_read") && !jobj.isNull("enable_change_way_of_read")) {
            enableChangeWayOfRead = JSONUtils.getBoolean(jobj, "enable_change_way_of_read");
        }

        if (jobj.has("is_no_image") && !jobj.isNull("is_no_image")) {
            isNoImage = JSONUtils.getBoolean(jobj, "is_no_image");
        }
        if (jobj.has("enable_buy") && !jobj.isNull("enable_buy")) {
            enableBuy = JSONUtils.getBoolean(jobj, "enable_buy");
        }


        if (jobj.has("brief") && !jobj.isNull("brief")) {
            brief = JSONUtils.getString(jobj, "brief");
        }

        if (jobj.has("modify_date") && !jobj.isNull("modify_date")){
        	// Only a present, non-null string reaches DateFormatUtils.parse; otherwise modifyDate
        	// keeps whatever value it already had.
        	modifyDate = DateFormatUtils.parse(jobj.getString("modify_date"));
        }

        // 本の背景色
		if (jobj.has("background_color") && !jobj.isNull("background_color")){
			backgroundColor = jobj.getString("background_color");
		}

        if (jobj.has("enable_ads") && !jobj.isNull("enable_ads")) {
            enable_ads = JSONUtils.getBoolean(jobj, "enable_ads");
        }

        if (jobj.has("is_release_date") && !jobj.isNull("is_release_date")) {
            isReleaseDate = JSONUtils.getBoolean(jobj, "is_release_date");
        }
	}

	public Integer getDistributionCount(){
		return distribution_count;
	}
	public void setDistributionCount(Integer distributionCount){
		this.distribution_count = distributionCount;
	}

	/**
	 * シリーズが指定されていれば、それを返す。<br/>
	 * そうでなければ、商品名を返す。
	 */
	public String getSeriesOrProductName() {
		// A null or empty series name falls back to name, which may itself be null if the product
		// name was never set.
		if (TextUtils.isEmpty(series_name)) {
			return name;
		} else {
			return series_name;
		}
	}

	/**
	 * 評価の星の数を切り下げた float値として返す
	 */
	public float getFloorValuation() {
		// Rounds toward negative infinity: 3.7 gives 3.0 and 4.0 stays 4.0, giving the number of
		// whole stars.
		return (float) Math.floor(valuation);
	}

    /**
     * @return サムネイル画像用（正方形）の書籍サムネイルのURLを得る。
     */
    public String getSquareThumb() {
        // With no thumbnails object the flat thumbnail URL is used; otherwise getSquare() must
        // return non-null, since getUrl() is called on its result directly.
        if(thumbnails == null)
            return thumbnail;
        return thumbnails.getSquare().getUrl();
    }

    /**
     * @return 配信済であればtrue
     */
    public boolean hasDistributed() {
        // Only status 1 counts as distributed; every other value, including 0, returns false.
        return distributionStatus == 1;
    }

	public void setDistributionStatus(int status) {
		distributionStatus = status;
	}
    /**
     * @return 残り待ち秒数を返す。待ち終了時刻が0の場合は0を返す。
     */
    public int getWaitingLeftSecond() {
    	if(endOfWaitingTime == 0){
    		return 0;
    	}
    	// endOfWaitingTime is compared with the current Unix time in seconds: an end of 1000100
    	// checked at 1000000 gives 100. After the end has passed the result goes negative instead
    	// of stopping at 0.
    	return endOfWaitingTime - (int)(System.currentTimeMillis()/1000);
    }
}
