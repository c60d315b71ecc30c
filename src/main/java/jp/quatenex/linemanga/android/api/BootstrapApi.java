/*
 * Declares the Retrofit call for the bootstrap endpoint, and Gson maps its JSON body into a nested
 * BootstrapResponse. The single Result groups config, terms, member, reward and mission event
 * parts into Lombok classes with final fields. isValid checks only the top-level result, so nested
 * parts can still be null.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import jp.quatenex.linemanga.android.network.ApiResponse;

import lombok.AllArgsConstructor;
import lombok.Data;
import retrofit2.Call;
import retrofit2.http.GET;

public interface BootstrapApi {
    /**
     * This relative path is joined to the Retrofit base URL, and the returned Call does nothing
     * until it is executed or enqueued.
     */
    @GET("api/bootstrap/")
    Call<BootstrapResponse> getBootStrap();

    @Data
    final class BootstrapResponse extends ApiResponse {
           private final Result result;

           @Data
           @AllArgsConstructor
           public static final class Result {
               private final Config config;
               private final Terms terms;
               private final Member member;
               private final Reward reward;
               /**
                * Marked deprecated and kept as raw objects, while missionEvent2 below holds the
                * typed mission event data.
                */
               @Deprecated @SerializedName(value = "mission_event") private final List<Object> missionEvent;
               @SerializedName(value = "mission_event2") private final MissionEvent2 missionEvent2;

               @Data
               @AllArgsConstructor
               public static final class Config {
                   @Data
                   @AllArgsConstructor
                   public static final class Lap implements Serializable {
                       /**
                        * A fixed id keeps Java serialization of Lap from relying on a computed
                        * class hash.
                        */
                       private static final long serialVersionUID = -7095193683067959598L;
                       private final boolean enable;
                   }

                   /**
                    * SerializedName maps snake_case JSON keys onto these fields, and unannotated
                    * fields use their own names as keys.
                    */
                   @SerializedName(value = "iab_whitelist_domain") private final List<String> iabWhiteListDomain;
                   @SerializedName(value = "internal_domain") private final List<String> internalDomain;
                   private final Lap lap;
               }

               @Data
               @AllArgsConstructor
               public static final class Terms {
                   @SerializedName(value = "need_agreement") private final boolean needAgreement;
                   private final int version;
               }

               @Data
               @AllArgsConstructor
               public static final class Member {
                   private final int id;
                   private final String nickname;
                   @SerializedName(value = "region_code") private final String regionCode;
                   @SerializedName(value = "review_denied") private final boolean reviewDenied;
                   private final int gender;
                   /**
                    * Read as an int, so the JSON number must fit the int range to parse.
                    */
                   @SerializedName(value = "created_on") private final int createdOn;
               }

               @Data
               @AllArgsConstructor
               public static final class Reward {
                   @SerializedName(value = "offer_wall_url") private final String offerWallUrl;
                   /**
                    * The JSON key iab_base_domain fills a field named iabBaseUrl, and the key, not
                    * the field name, drives parsing.
                    */
                   @SerializedName(value = "iab_base_domain") private final String iabBaseUrl;
               }

               @Data
               @AllArgsConstructor
               public static final class MissionEvent2 {
                   private final String url;
                   @SerializedName(value = "popup_url") private final String popupUrl;
                   @SerializedName(value = "show_popup") private final boolean showPopup;
                   @SerializedName(value = "has_available_missions") private final boolean hasAvailableMission;
               }
           }

        /**
         * Gson can fill final fields without running a constructor, so result is null when the
         * JSON lacks it, and callers should check this before reading result.
         */
        @Override
        public final boolean isValid() {
            return super.isValid() && this.result != null;
        }
    }
}
