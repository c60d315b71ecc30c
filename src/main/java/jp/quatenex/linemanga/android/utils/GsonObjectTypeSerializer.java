/*
 * Gson adapter that picks the concrete Section subclass for a JSON object from its section_id
 * string. It then hands the object back to Gson to deserialize as that class. Several ids share
 * one class; for example, every banner id maps to BannerSection. Objects without section_id, or
 * with an id not listed, produce null rather than an error.
 */
package jp.quatenex.linemanga.android.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import jp.quatenex.linemanga.android.api.AdsSection;
import jp.quatenex.linemanga.android.api.BannerSection;
import jp.quatenex.linemanga.android.api.BookDtoSection;
import jp.quatenex.linemanga.android.api.GenreSection;
import jp.quatenex.linemanga.android.api.ProductSection;
import jp.quatenex.linemanga.android.api.RecommendListSection;
import jp.quatenex.linemanga.android.api.Section;
import jp.quatenex.linemanga.android.api.TagSection;
import jp.quatenex.linemanga.android.api.TodayUpdateSection;

public class GsonObjectTypeSerializer implements JsonDeserializer<Section> {
    @Override
    public Section deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // Assumes every section is a JSON object; any other element fails this cast with
        // ClassCastException.
        JsonObject obj = (JsonObject)json;
        JsonElement sectionId = obj.get("section_id");
        if (sectionId != null) {
            String name = sectionId.getAsString();
            // The switch on the string matches exact, case-sensitive ids.
            switch(name) {
                case "home_top_banners":
                case "store_event_banners":
                case "store_top_banners":
                case "periodic_top_banners":
                    // context.deserialize targets the concrete class, not Section, so Gson fills
                    // that class's fields from the same JSON.
                    return context.deserialize(json, BannerSection.class);
                case "book_recent_list":
                case "campaign_book_recent_list":
                case "campaign_recommend":
                case "book_weekly_ranking":
                case "campaign_weekly_ranking":
                case "book_ranking":
                case "book_visit_history":
                case "personal_recent_list":
                case "recommend_list":
                case "periodic_new_titles":
                case "periodic_ranking":
                case "periodic_visit_history":
                case "campaign_ranking":
                    return context.deserialize(json, BookDtoSection.class);
                case "item_recommend_list":
                    return context.deserialize(json, RecommendListSection.class);
                case "periodic_recommend":
                case "periodic2_daily_ranking":
                    return context.deserialize(json, ProductSection.class);
                case "ads":
                    return context.deserialize(json, AdsSection.class);
                case "genre_list":
                    return context.deserialize(json, GenreSection.class);
                case "today_updates":
                    return context.deserialize(json, TodayUpdateSection.class);
                case "tags":
                    return context.deserialize(json, TagSection.class);
                // An unrecognised id yields null, so callers receive null for it rather than an
                // exception.
                default:
                    return null;
            }
        }
        // The same result applies when section_id is absent.
        return null;
    }
}
