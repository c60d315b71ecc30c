/*
 * Holds one table-of-contents entry (page index, label, page URL and play order) and lets it be
 * passed through an Android Parcel.
 */
package jp.quatenex.linemanga.android.epub;

import android.os.Parcel;
import android.os.Parcelable;

public class EpubTocInfo extends EpubPathInfo implements Parcelable {
    public int pageIndex;

    public String label;
    public String pageUrl;

    /**
     * Package-private, so code outside this package cannot read the play order except through
     * toString or a Parcel.
     */
    int playOrder;

    @Override
    public String toString() {
        return "EpubTocInfo(super=" + super.toString() + ", playOrder=" + this.playOrder + ", label=" + this.label + ", pageIndex=" + this.pageIndex + ", pageUrl=" + this.pageUrl + ")";
    }

    public EpubTocInfo() {}

    public EpubTocInfo(final int pageIndex, final String label, final String pageUrl, final int playOrder) {
        this.pageIndex = pageIndex;
        this.label = label;
        this.pageUrl = pageUrl;
        this.playOrder = playOrder;
    }

    public static final Parcelable.Creator<EpubTocInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public EpubTocInfo[] newArray(int size) {
            return new EpubTocInfo[size];
        }
        @Override
        public EpubTocInfo createFromParcel(Parcel in) {
            // Reads the values in the order writeToParcel writes them: int, string, string, int.
            // Changing one side without the other would silently mix up the fields.
            return new EpubTocInfo(in.readInt(), in.readString(), in.readString(), in.readInt());
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pageIndex);
        dest.writeString(label);
        dest.writeString(pageUrl);
        dest.writeInt(playOrder);
    }

}
