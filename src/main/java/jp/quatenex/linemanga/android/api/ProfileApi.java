/*
 * Retrofit endpoints for uploading and removing the profile image. Upload sends one multipart part
 * and returns UploadProfileResponse, whose nested Result carries the thumbnail string. Removal
 * posts with no body and returns the plain base response. Both response classes are immutable,
 * with equality and hashing written out by hand: the outer class compares only its result, and
 * Result compares only its thumbnail. UploadProfileResponse is valid only when the base checks
 * pass and a result is present.
 */
package jp.quatenex.linemanga.android.api;

import jp.quatenex.linemanga.android.network.ApiResponse;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ProfileApi {
    /**
     * The image part is sent as given; its form name and content type come from the caller-built
     * MultipartBody.Part.
     */
    @Multipart
    @POST(value = "profile_image/upload")
    Call<ProfileApi.UploadProfileResponse> uploadProfileIcon(@Part MultipartBody.Part image);

    @POST(value = "profile_image/remove")
    Call<ApiResponse> removeProfileIcon();

    final class UploadProfileResponse extends ApiResponse {

        public UploadProfileResponse(final Result result) {
            this.result = result;
        }

        private final Result result;

        public final Result getResult() {
            return result;
        }

        @Override
        public final String toString() {
            return "ProfileApi.UploadProfileResponse(result=" + getResult() + ")";
        }

        @Override
        public final boolean canEqual(Object o) {
            return o instanceof UploadProfileResponse;
        }

        /**
         * After the identity and type checks, other.canEqual(this) keeps equality symmetric with
         * subclasses that override canEqual. Fields inherited from ApiResponse are not compared.
         */
        @Override
        public final boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof UploadProfileResponse)) {
                return false;
            }
            UploadProfileResponse other = (UploadProfileResponse) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Result thisResult = getResult();
            Result otherResult = other.getResult();
            return thisResult == null ? otherResult == null : thisResult.equals(otherResult);
        }

        /**
         * Uses 59 for a null result, so two responses with null results hash alike, which keeps
         * hashCode in line with equals.
         */
        @Override
        public final int hashCode() {
            Result thisResult = getResult();
            return 59 + (thisResult == null ? 0 : thisResult.hashCode());
        }

        public static final class Result {
            public Result(final String thumbnail) {
                this.thumbnail = thumbnail;
            }

            private final String thumbnail;

            public final String getThumbnail() {
                return thumbnail;
            }

            @Override
            public final String toString() {
                return "ProfileApi.UploadProfileResponse.Result(thumbnail=" + getThumbnail() + ")";
            }

            /**
             * Compares thumbnails null-safely: two null thumbnails are equal, but null and "" are
             * not.
             */
            @Override
            public final boolean equals(Object o) {
                if (o == this) {
                    return true;
                }
                if (!(o instanceof Result)) {
                    return false;
                }
                Result other = (Result) o;
                String thisThumbnail = getThumbnail();
                String otherThumbnail = other.getThumbnail();
                return thisThumbnail == null ? otherThumbnail == null : thisThumbnail.equals(otherThumbnail);
            }

            /**
             * A null thumbnail hashes to 59; otherwise the string's hash is added to 59.
             */
            @Override
            public final int hashCode() {
                String thisThumbnail = getThumbnail();
                return 59 + (thisThumbnail == null ? 0 : thisThumbnail.hashCode());
            }
        }

        /**
         * A reply whose body lacks the result is rejected even when the base status checks pass.
         */
        @Override
        public final boolean isValid() {
            return super.isValid() && result != null;
        }
    }
}
