/*
 * Describes one episode of a webtoon, filled either by Gson through the SerializedName fields or
 * by setFromJSON. setFromJSON copies each key only when it is present and not null, leaving
 * earlier values or defaults otherwise. It also builds the image list from the images array.
 * Gson-mapped fields such as next_article, is_iine, is_comment and comment_count are never set by
 * setFromJSON.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import jp.quatenex.linemanga.android.utils.DateFormatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebtoonArticle implements Serializable{
    
    private static final long serialVersionUID = 953124739241223335L;
    public String id, author, title, thumbnail;
    public boolean is_read, is_new;
    
    @SerializedName(value = "webtoons_id")
    public String webtoonsId;
    
    @SerializedName(value = "modify_date")
    public Date modifyDate;
    
    @SerializedName(value = "next_article")
    public WebtoonArticle nextArticle;
    
    @SerializedName(value = "iine_count")
    public int iineCount;
    
    @SerializedName(value = "is_iine")
    public boolean isIine;

    @SerializedName(value = "is_comment")
    public boolean isComment;
    
    @SerializedName(value = "comment_count")
    public int commentCount;
    
    @SerializedName(value = "has_next")
    public boolean hasNext;
    
    @SerializedName(value = "has_prev")
    public boolean hasPrev;
    
    public int no;
    
    public ArrayList<Image> images;
    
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
        if(j.has("id") && !j.isNull("id")){
            this.id = j.getString("id");
        }
        if (j.has("thumbnail") && !j.isNull("thumbnail")) {
            this.thumbnail = j.getString("thumbnail");
        }
        if (j.has("webtoons_id") && !j.isNull("webtoons_id")) {
            this.webtoonsId = j.getString("webtoons_id");
        }
        if (j.has("modify_date") && !j.isNull("modify_date")) {
            String modifyDateString = j.getString("modify_date");
            // There is no empty-string check here, so any present, non-null text is passed to
            // DateFormatUtils.parse.
            this.modifyDate = DateFormatUtils.parse(modifyDateString);
        }
        if (j.has("images") && !j.isNull("images")) {
            JSONArray images = j.optJSONArray("images");
            // Each call replaces the list, so images from an earlier parse are dropped.
            this.images = new ArrayList<Image>();
            final int l = images.length();
            for (int i = 0; i < l; i++) {
                final JSONObject im = images.getJSONObject(i);
                // Every image needs url, width, height and size. If one is missing, getString or
                // getInt throws JSONException and stops the whole parse, and fields already set
                // keep their new values.
                final Image image = new Image(im.getString("url"), im.getInt("width"), im.getInt("height"), im.getInt("size"));
                this.images.add(image);
            }
        }
        if (j.has("no") && !j.isNull("no")) {
            this.no = j.getInt("no");
        }
        if (j.has("has_next") && !j.isNull("has_next")) {
            this.hasNext = j.getBoolean("has_next");
        }
        if (j.has("has_prev") && !j.isNull("has_prev")) {
            this.hasPrev = j.getBoolean("has_prev");
        }
        if (j.has("is_read") && !j.isNull("is_read")) {
            this.is_read = j.getBoolean("is_read");
        }
        if (j.has("is_new") && !j.isNull("is_new")) {
            this.is_new = j.getBoolean("is_new");
        }
        if (j.has("iine_count") && !j.isNull("iine_count")) {
            this.iineCount = j.getInt("iine_count");
        }

    }
}
