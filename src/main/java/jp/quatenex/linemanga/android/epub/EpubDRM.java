package jp.quatenex.linemanga.android.epub;

import io.realm.RealmObject;

/**
 * Realm record for one book: its content key, encrypted (see EpubDRMManager).
 */
public class EpubDRM extends RealmObject {
    private String id;
    private byte[] key;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return this.key;
    }
}
