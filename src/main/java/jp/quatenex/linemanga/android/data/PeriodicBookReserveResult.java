/*
 * Models the response of a periodic book reserve call: Gson fills Result from keys such as
 * enable_ads, image_data and mission_stickers, and the nested Novel, NovelHtml and ImageData types
 * hold html fragments and image indexes. isValid accepts the response only when the superclass
 * check passes and a result object is present. Each nested type has toString, equals and hashCode
 * built from its fields, plus a canEqual hook. Instances therefore compare and hash by content
 * rather than by identity.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class PeriodicBookReserveResult extends ApiResponse {
    private Result result;

    /**
     * Result is the deserialized payload; errorCode is a boxed Integer, so an absent or null
     * error_code stays null rather than becoming 0, and getErrorCodeAsString relies on that.
     */
    public static class Result {
        @SerializedName("enable_ads")
        private boolean enableAds;
        @SerializedName("enable_change_way_of_read")
        private boolean enableChangeWayOfRead;
        @SerializedName("error_code")
        private Integer errorCode;
        @SerializedName("has_video")
        private boolean hasVideo;
        @SerializedName("image_data")
        private ImageData imageData;
        private Novel novel;
        /**
         * Declared as ArrayList rather than List, so the getter and setter expose the concrete
         * type.
         */
        @SerializedName("mission_stickers")
        private ArrayList<MissionSticker> missionStickers;

        /**
         * Reads errorCode directly because its only accessor, getErrorCodeAsString, converts it to
         * a String.
         */
        public String toString() {
            return "PeriodicBookReserveResult.Result(enableAds=" + isEnableAds() + ", hasVideo=" + isHasVideo() + ", imageData=" + getImageData() + ", novel=" + getNovel() + ", missionStickers=" + getMissionStickers() + ", errorCode=" + this.errorCode + ", enableChangeWayOfRead=" + isEnableChangeWayOfRead() + ")";
        }

        /**
         * equals calls this on the other object, so a subclass that overrides canEqual can refuse
         * equality with a plain Result, which keeps equals symmetric.
         */
        protected boolean canEqual(Object other) {
            return other instanceof Result;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Result)) {
                return false;
            }
            Result other = (Result) o;
            // The primitive flags are compared first; the reference fields that follow use
            // null-safe checks in which two nulls count as equal.
            if (!other.canEqual(this) || isEnableAds() != other.isEnableAds() || isHasVideo() != other.isHasVideo()) {
                return false;
            }
            ImageData this$imageData = getImageData();
            ImageData other$imageData = other.getImageData();
            if (this$imageData == null) {
                if (other$imageData != null) {
                    return false;
                }
            } else if (!this$imageData.equals(other$imageData)) {
                return false;
            }
            Novel this$novel = getNovel();
            Novel other$novel = other.getNovel();
            if (this$novel == null) {
                if (other$novel != null) {
                    return false;
                }
            } else if (!this$novel.equals(other$novel)) {
                return false;
            }
            // ArrayList.equals compares elements in order, so the same stickers in a different
            // order make two results unequal.
            ArrayList<MissionSticker> this$missionStickers = getMissionStickers();
            ArrayList<MissionSticker> other$missionStickers = other.getMissionStickers();
            if (this$missionStickers == null) {
                if (other$missionStickers != null) {
                    return false;
                }
            } else if (!this$missionStickers.equals(other$missionStickers)) {
                return false;
            }
            // Uses Integer.equals rather than ==, so two separately boxed values such as 1000
            // still compare equal outside the small-integer cache.
            Integer this$errorCode = this.errorCode;
            Integer other$errorCode = other.errorCode;
            if (this$errorCode == null) {
                if (other$errorCode != null) {
                    return false;
                }
            } else if (!this$errorCode.equals(other$errorCode)) {
                return false;
            }
            // This is the last of the seven fields; equals and hashCode cover the same seven, so
            // equal objects produce equal hashes.
            if (isEnableChangeWayOfRead() == other.isEnableChangeWayOfRead()) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            int i;
            int enableChangeWayOfReadHash = 79;
            // This is a seed of 1 multiplied out: 1*59 plus the enableAds term gives the (x + 59)
            // form, with true mapped to 79 and false to 97. For example, enableAds true and
            // hasVideo false give ((79+59)*59+97)*59 = (8142+97)*59 = 486101 before imageData is
            // added.
            int hashCode = ((((isEnableAds() ? 79 : 97) + 59) * 59) + (isHasVideo() ? 79 : 97)) * 59;
            ImageData imageData = getImageData();
            // A null member contributes 0, matching the null branches in equals; i is reused as
            // the scratch term for each reference field.
            if (imageData == null) {
                i = 0;
            } else {
                i = imageData.hashCode();
            }
            int result = (hashCode + i) * 59;
            Novel novel = getNovel();
            if (novel == null) {
                i = 0;
            } else {
                i = novel.hashCode();
            }
            hashCode = (result + i) * 59;
            ArrayList<MissionSticker> missionStickers = getMissionStickers();
            if (missionStickers == null) {
                i = 0;
            } else {
                i = missionStickers.hashCode();
            }
            hashCode = (hashCode + i) * 59;
            Integer num = this.errorCode;
            if (num == null) {
                i = 0;
            } else {
                i = num.hashCode();
            }
            result = (hashCode + i) * 59;
            // enableChangeWayOfReadHash starts at 79 for true; only a false flag replaces it with 97.
            if (!isEnableChangeWayOfRead()) {
                enableChangeWayOfReadHash = 97;
            }
            return result + enableChangeWayOfReadHash;
        }

        public void setEnableAds(boolean enableAds) {
            this.enableAds = enableAds;
        }

        public void setEnableChangeWayOfRead(boolean enableChangeWayOfRead) {
            this.enableChangeWayOfRead = enableChangeWayOfRead;
        }

        public void setErrorCode(Integer errorCode) {
            this.errorCode = errorCode;
        }

        public void setHasVideo(boolean hasVideo) {
            this.hasVideo = hasVideo;
        }

        public void setImageData(ImageData imageData) {
            this.imageData = imageData;
        }

        public void setMissionStickers(ArrayList<MissionSticker> missionStickers) {
            this.missionStickers = missionStickers;
        }

        public void setNovel(Novel novel) {
            this.novel = novel;
        }

        public boolean isEnableAds() {
            return this.enableAds;
        }

        public boolean isHasVideo() {
            return this.hasVideo;
        }

        public ImageData getImageData() {
            return this.imageData;
        }

        public Novel getNovel() {
            return this.novel;
        }

        public ArrayList<MissionSticker> getMissionStickers() {
            return this.missionStickers;
        }

        public boolean isEnableChangeWayOfRead() {
            return this.enableChangeWayOfRead;
        }

        /**
         * Returns null when no error_code was received and the decimal text otherwise; for
         * example, 12 becomes "12".
         */
        public String getErrorCodeAsString() {
            return this.errorCode != null ? String.valueOf(this.errorCode) : null;
        }
    }

    public Result getResult() {
        return this.result;
    }

    /**
     * The superclass check runs first; a response that passes it but has no result object, such as
     * one missing the result key, is still rejected.
     */
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        if (this.result != null) {
            return true;
        }
        return false;
    }

    /**
     * Novel wraps the html fragments read from the novel key; for equals, a null list and an empty
     * list are different values.
     */
    public static class Novel {
        private List<NovelHtml> htmls;

        public String toString() {
            return "PeriodicBookReserveResult.Novel(htmls=" + getHtmls() + ")";
        }

        protected boolean canEqual(Object other) {
            return other instanceof Novel;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Novel)) {
                return false;
            }
            Novel other = (Novel) o;
            if (!other.canEqual(this)) {
                return false;
            }
            List<NovelHtml> this$htmls = getHtmls();
            List<NovelHtml> other$htmls = other.getHtmls();
            if (this$htmls == null) {
                if (other$htmls != null) {
                    return false;
                }
            } else if (!this$htmls.equals(other$htmls)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            List<NovelHtml> htmls = getHtmls();
            // Computes seed 1 times 59 plus the list hash, so a null htmls gives 59; the list hash
            // depends on element order through NovelHtml.hashCode.
            return (htmls == null ? 0 : htmls.hashCode()) + 59;
        }

        public void setHtmls(List<NovelHtml> htmls) {
            this.htmls = htmls;
        }

        public List<NovelHtml> getHtmls() {
            return this.htmls;
        }
    }

    public static class NovelHtml {
        private String html;

        public String toString() {
            return "PeriodicBookReserveResult.NovelHtml(html=" + getHtml() + ")";
        }

        protected boolean canEqual(Object other) {
            return other instanceof NovelHtml;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof NovelHtml)) {
                return false;
            }
            NovelHtml other = (NovelHtml) o;
            if (!other.canEqual(this)) {
                return false;
            }
            String this$html = getHtml();
            String other$html = other.getHtml();
            // A null html matches only another null html; otherwise String.equals compares the
            // content.
            if (this$html == null) {
                if (other$html != null) {
                    return false;
                }
                return true;
            } else if (this$html.equals(other$html)) {
                return true;
            } else {
                return false;
            }
        }

        public int hashCode() {
            String html = getHtml();
            // Uses the same single-field scheme as Novel: a null html hashes to 59, and the text
            // "a" hashes to 97 + 59 = 156.
            return (html == null ? 0 : html.hashCode()) + 59;
        }

        public void setHtml(String html) {
            this.html = html;
        }

        public String getHtml() {
            return this.html;
        }
    }

    /**
     * image_count is bound to a primitive int, so a missing key leaves it at 0, while images and
     * index_list stay null when absent.
     */
    public static class ImageData {
        @SerializedName("image_count")
        private int imageCount;
        private ArrayList<Image> images;
        @SerializedName("index_list")
        private ArrayList<Integer> indexList;

        public String toString() {
            return "PeriodicBookReserveResult.ImageData(images=" + getImages() + ", indexList=" + getIndexList() + ", imageCount=" + getImageCount() + ")";
        }

        protected boolean canEqual(Object other) {
            return other instanceof ImageData;
        }

        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof ImageData)) {
                return false;
            }
            ImageData other = (ImageData) o;
            if (!other.canEqual(this)) {
                return false;
            }
            ArrayList<Image> this$images = getImages();
            ArrayList<Image> other$images = other.getImages();
            if (this$images == null) {
                if (other$images != null) {
                    return false;
                }
            } else if (!this$images.equals(other$images)) {
                return false;
            }
            ArrayList<Integer> this$indexList = getIndexList();
            ArrayList<Integer> other$indexList = other.getIndexList();
            if (this$indexList == null) {
                if (other$indexList != null) {
                    return false;
                }
            } else if (!this$indexList.equals(other$indexList)) {
                return false;
            }
            // imageCount is compared last as a plain int, matching its final position in hashCode.
            if (getImageCount() == other.getImageCount()) {
                return true;
            }
            return false;
        }

        public int hashCode() {
            int i;
            int indexListHash = 0;
            ArrayList<Image> images = getImages();
            if (images == null) {
                i = 0;
            } else {
                i = images.hashCode();
            }
            // Folds images, then indexList, then imageCount. For example, both lists null and
            // imageCount 3 give ((0+59)*59 + 0)*59 + 3 = 205382.
            int result = (i + 59) * 59;
            ArrayList<Integer> indexList = getIndexList();
            if (indexList != null) {
                indexListHash = indexList.hashCode();
            }
            return ((result + indexListHash) * 59) + getImageCount();
        }

        public void setImageCount(int imageCount) {
            this.imageCount = imageCount;
        }

        public void setImages(ArrayList<Image> images) {
            this.images = images;
        }

        public void setIndexList(ArrayList<Integer> indexList) {
            this.indexList = indexList;
        }

        public ArrayList<Image> getImages() {
            return this.images;
        }

        public ArrayList<Integer> getIndexList() {
            return this.indexList;
        }

        public int getImageCount() {
            return this.imageCount;
        }
    }

}
