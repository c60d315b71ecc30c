package jp.quatenex.linemanga.android.realm.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model of the novel viewer's general settings: one row (id 1) holding a float, a string and
 * a single key/value pair.
 */
public class AccessGeneralSetting extends RealmObject {

    @PrimaryKey
    private int id;

    private String bookId;

    private String bookCache;

    private float fontSize;

    private String fontType;

    public void setId(int id) {
        this.id = id;
    }

    public float getFloatValue() {
        return this.fontSize;
    }

    public void setFloatValue(float value) {
        this.fontSize = value;
    }

    public String getStringValue() {
        return this.fontType;
    }

    public void setStringValue(String value) {
        this.fontType = value;
    }

    public String getKey() {
        return this.bookId;
    }

    public void setKey(String key) {
        this.bookId = key;
    }

    public String getValue() {
        return this.bookCache;
    }

    public void setValue(String value) {
        this.bookCache = value;
    }
}
