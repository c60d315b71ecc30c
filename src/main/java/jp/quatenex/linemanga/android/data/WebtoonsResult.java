/*
 * Wraps a parsed API response whose payload is a nested Result, which holds an optional numeric
 * error code and a Webtoon value. The response counts as valid only when the base ApiResponse
 * check passes and a Result is present. Result compares, hashes and prints itself by both of its
 * fields, and treats two nulls as equal.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import jp.quatenex.linemanga.android.network.ApiResponse;

public class WebtoonsResult extends ApiResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public boolean hasResult() {
        return result != null;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && hasResult();
    }

    public static class Result {
        /**
         * Gson fills this from the JSON key error_code, so it stays null when the key is absent.
         */
        @SerializedName(value = "error_code")
        private Integer errorCode;
        public Webtoon webtoons;

        protected boolean canEqual(Object other) {
            return other instanceof Result;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Result)) return false;
            Result other = (Result) o;
            // The reverse canEqual check lets a subclass that narrows canEqual refuse equality
            // with a plain Result, which keeps equals symmetric.
            if (!other.canEqual(this)) return false;
            Webtoon this$webtoons = this.getWebtoons();
            Webtoon other$webtoons = other.getWebtoons();
            if (this$webtoons == null ? other$webtoons != null : !this$webtoons.equals(other$webtoons)) return false;
            Integer this$errorCode = this.errorCode;
            Integer other$errorCode = other.errorCode;
            return this$errorCode == null ? other$errorCode == null : this$errorCode.equals(other$errorCode);
        }

        public String getErrorCodeAsString() {
            // A missing code stays null instead of becoming the text "null"; a code of 404 gives
            // "404".
            return errorCode != null ? String.valueOf(errorCode) : null;
        }

        public Webtoon getWebtoons() {
            return webtoons;
        }

        @Override
        public int hashCode() {
            int result = 1;
            Webtoon $webtoons = this.getWebtoons();
            // Fields are folded in with multiplier 59 and a null field counts as 0, so a Result
            // with both fields null hashes to (1*59+0)*59+0 = 3481.
            result = result * 59 + ($webtoons == null ? 0 : $webtoons.hashCode());
            Integer $errorCode = this.errorCode;
            result = result * 59 + ($errorCode == null ? 0 : $errorCode.hashCode());
            return result;
        }

        public void setErrorCode(Integer errorCode) {
            this.errorCode = errorCode;
        }

        public void setWebtoons(Webtoon webtoons) {
            this.webtoons = webtoons;
        }

        @Override
        public String toString() {
            return "WebtoonsResult.Result(webtoons=" + this.getWebtoons() + ", errorCode=" + this.errorCode + ")";
        }
    }
}
