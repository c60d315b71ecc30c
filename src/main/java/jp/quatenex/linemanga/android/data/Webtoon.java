/*
 * Describes one webtoon title, filled either by Gson through the SerializedName fields or by hand
 * through setFromJSON. setFromJSON copies each key only when it is present and not null, so absent
 * keys leave earlier values or defaults in place. valuation is the exception: it is reset to 0.
 * The two paths fill different fields: Gson maps conclusion and modifyDate directly, while
 * setFromJSON fills isConclusion and parses modifyDate from modifyDateString. Keys such as type,
 * genre_name and is_light_novel are read only by Gson.
 */
package jp.quatenex.linemanga.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.linemanga.android.utils.DateFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Webtoon implements Serializable{
    private static final long serialVersionUID = 953124739641223323L;
    public String id,rank,title,author, thumbnail;
    public int one_no, last_no;

    @SerializedName(value = "subtitle")
    public String subtitle;

    /**
     * setFromJSON stores the raw modify_date text here before parsing it.
     */
    private String modifyDateString;
    
    @SerializedName(value = "modify_date")
    public Date modifyDate;
    
    @SerializedName(value = "square_thumbnail")
    public String squareThumbnail;
    
    @SerializedName(value = "valuation")
    public float valuation;
    
    public float getValuation() {
        // Rounds down, so a valuation of 4.7 is reported as 4.0. The field itself keeps the
        // fraction.
        return (float)Math.floor(valuation);
    }
    
    @SerializedName(value = "distribution_status")
    public int distributionStatus = 1;
    
    @SerializedName(value = "conclusion")
    public boolean conclusion;
    /**
     * Boxed, and separate from conclusion. setFromJSON writes only this field, and it stays null
     * when the key is absent.
     */
    public Boolean isConclusion;
    
    @SerializedName(value = "update_week_day")
    public String update_week_day;
    
    /**
     * Status 1 is the only distributed value. PeriodicWebtoonsResult requires articles only in
     * that case.
     */
    public boolean hasDistributed() {
        return this.distributionStatus == 1;
    }
    
    public boolean is_subscription;
    public boolean is_read;
    public boolean is_new;
    public boolean has_new_episode;
    
	@SerializedName(value = "type")
	public int type;
	
	@SerializedName(value = "genre_name")
	public String genreName;
	
	@SerializedName(value = "genre_id")
	public String genreId;
    
	@SerializedName(value = "is_light_novel")
	public boolean isLightNovel;
    
	@SerializedName(value = "explanation")
	public String explanation;
	
	@SerializedName(value = "iine_count")
	public int iineCount;
	
    /*
     * extract json to object
     */
    public void setFromJSON(JSONObject j) throws JSONException{
        if(j.has("author") && !j.isNull("author")){
            this.author =  j.getString("author");
        }
        if(j.has("title") && !j.isNull("title")){
            this.title = j.getString("title");
        }
        if(j.has("rank") && !j.isNull("rank")){
            this.rank = j.getString("rank");
        }
        if(j.has("id") && !j.isNull("id")){
            this.id = j.getString("id");
        }
        // Unlike the other keys, an absent or null valuation resets the value to 0 instead of
        // keeping the old one.
        if (j.has("valuation") && !j.isNull("valuation")) {
            this.valuation = (float) j.getDouble("valuation");
        } else {
            this.valuation = 0;
        }
        
        if (j.has("modify_date") && !j.isNull("modify_date")) {
            this.modifyDateString = j.getString("modify_date");
            // An empty string is kept as the raw text, but it is not parsed, so modifyDate keeps
            // its previous value.
            if (!TextUtils.isEmpty(modifyDateString)) {
                this.modifyDate = DateFormatUtils.parse(this.modifyDateString);
            }
        }
        
        if (j.has("thumbnail") && !j.isNull("thumbnail")) {
            this.thumbnail = j.getString("thumbnail");
        }
        if (j.has("square_thumbnail") && !j.isNull("square_thumbnail")) {
            this.squareThumbnail = j.getString("square_thumbnail");
        }
        // Replaces the default of 1 only when the key is present and not null.
        if (j.has("distribution_status") && !j.isNull("distribution_status")) {
            this.distributionStatus = j.getInt("distribution_status");
        }
        if (j.has("conclusion") && !j.isNull("conclusion")) {
            this.isConclusion = j.getBoolean("conclusion");
        }
        if (j.has("update_week_day") && !j.isNull("update_week_day")) {
            this.update_week_day = j.getString("update_week_day");
        }
        if (j.has("subtitle") && !j.isNull("subtitle")) {
            this.subtitle = j.getString("subtitle");
        }
        if (j.has("is_subscription") && !j.isNull("is_subscription")) {
            this.is_subscription = j.getBoolean("is_subscription");
        }
        if (j.has("last_no") && !j.isNull("last_no")) {
            this.last_no = j.getInt("last_no");
        }
        if (j.has("is_new") && !j.isNull("is_new")) {
            this.is_new = j.getBoolean("is_new");
        }
        if (j.has("one_no") && !j.isNull("one_no")) {
            this.one_no = j.getInt("one_no");
        }
        if (j.has("has_new_episode") && !j.isNull("has_new_episode")) {
            this.has_new_episode = j.getBoolean("has_new_episode");
        }
        if(j.has("explanation")&&!j.isNull("explanation")){
        	this.explanation = j.getString("explanation");
        }
        if(j.has("iine_count")&&!j.isNull("iine_count")){
        	this.iineCount = j.getInt("iine_count");
        }
        
    }
}
