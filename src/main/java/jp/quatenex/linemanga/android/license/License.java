package jp.quatenex.linemanga.android.license;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@SuppressWarnings("unchecked,unused")
@Data
public class License {

    public enum LicenseType {
        LICENSE_NONE(0),
        LICENSE_APACHE(1),
        LICENSE_EPL(2),
        LICENSE_MIT(3),
        LICENSE_FROM_FILE(99) ;

        private int mLicenseId;

        private LicenseType(int licenseId) {
            mLicenseId = licenseId;
        }

        public final int getLicenseId() {
            return mLicenseId;
        }

        /**
         * Searches the constants one by one; for example 3 gives LICENSE_MIT, while 4 or any other
         * unlisted id gives LICENSE_NONE, so callers never get null.
         */
        public static LicenseType valueOf(int licenseId) {
            LicenseType[] values = LicenseType.values();
            LicenseType ret = null;
            for (LicenseType type : values) {
                if (type.getLicenseId() == licenseId) {
                    ret = type;
                    break;
                }
            }

            if (ret == null) {
                ret = LICENSE_NONE; //不正なIDが来ても例外は投げない
            }

            return ret;
        }
    }

    private String name ;
    private String url ;
    @SerializedName("license_type")
    private int licenseType;
    private String copyright;
    private String extra;

    //リストを描画する時にヘッダー行を示すために使う
    private boolean isListHeader ;

    //assetsをファイルとして見る場合の名前
    private String licenseFileName ;

}
