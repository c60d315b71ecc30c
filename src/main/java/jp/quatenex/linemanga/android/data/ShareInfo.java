package jp.quatenex.linemanga.android.data;

/**
 * The share that brought the user to a book, sent with its purchase.
 */
public class ShareInfo {

    public final int item_type;
    public final String type;
    public final String id;
    public final String userHash;

    public ShareInfo(int itemType, String type, String id, String userHash) {
        this.item_type = itemType;
        this.type = type;
        this.id = id;
        this.userHash = userHash;
    }
}
