/*
 * Describes one spine page: its spread side and media type from the package, its pair index from
 * EpubMetadata.buildPairs, and an optional fallback page chained through the manifest.
 */
package jp.quatenex.linemanga.android.epub;

import java.io.Serializable;
import java.util.ArrayList;

public class EpubPageInfo extends EpubPathInfo implements Serializable {
    /**
     * Stays None unless the itemref properties name a spread side.
     */
    EpubPageSpreadSide spreadSide = EpubPageSpreadSide.None;
    String mediaType;
    int pairIndex;
    String src;
    public ArrayList<EpubLinkInfo> linkInfoList;
    EpubPageInfo fallback;

    @Override
    public String toString() {
        return "EpubPageInfo(super=" + super.toString()
                + ", pageSpreadSide=" + spreadSide + ", mediaType=" + mediaType
                + ", doublePagesIndex=" + pairIndex + ", src=" + src
                + ", linkInfoList=" + linkInfoList + ", fallback=" + fallback + ")";
    }

    public enum EpubPageSpreadSide {
        None,
        Left,
        Right
    }
}
