/*
 * Persists a table-of-contents list as a Realm record keyed by label, storing the list as
 * Java-serialized bytes next to a free-form note. saveTocList turns an ArrayList of EpubTocInfo
 * into those bytes and loadTocList turns them back. On a failed conversion both fall back to empty
 * data instead of throwing.
 */
package jp.quatenex.linemanga.android.realm.object;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import jp.quatenex.linemanga.android.epub.EpubTocInfo;
import jp.quatenex.linemanga.android.utils.DebugLog;

public class AccessReading extends RealmObject {

    @PrimaryKey
    private String label;
    /**
     * Defaults to an empty array, which loadTocList reads as an empty list, so a record never
     * filled through saveTocList still loads without error.
     */
    private byte[] bytes = new byte[0];
    private String note = "";

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return this.note;
    }

    /**
     * Serializes the whole list with ObjectOutputStream. An empty list stores zero bytes rather
     * than a serialized empty list, and an IOException also leaves zero bytes, so a failed save
     * reads back as an empty list. Every element must be serializable for writeObject to succeed.
     */
    public final void saveTocList(ArrayList<EpubTocInfo> tocList) {
        byte[] data = new byte[0];
        if (!tocList.isEmpty()) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            ObjectOutputStream objectOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(tocList);
                // Flushing before toByteArray moves any bytes still buffered in the object stream
                // into the byte array.
                objectOutputStream.flush();
                data = byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                DebugLog.log("error(could not convert to bytes):%s", e);
            } finally {
                if (objectOutputStream != null) {
                    try {
                        objectOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        setBytes(data);
    }

    /**
     * Always returns a list and never null: empty bytes or a deserialization failure yields a
     * fresh empty list. The cast is unchecked, so the elements are assumed to be EpubTocInfo.
     */
    public final ArrayList<EpubTocInfo> loadTocList() {
        ArrayList<EpubTocInfo> tocList = new ArrayList<>();
        if (getBytes().length > 0) {
            ByteArrayInputStream byteArrayInputStream = null;
            ObjectInputStream objectInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(getBytes());
                objectInputStream = new ObjectInputStream(byteArrayInputStream);
                tocList = (ArrayList) objectInputStream.readObject();
            } catch (IOException e) {
                DebugLog.log("error(could not convert to list):%s", e);
            } catch (ClassNotFoundException e) {
                DebugLog.log("error(could not convert to list):%s", e);
            } finally {
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (byteArrayInputStream != null) {
                    try {
                        byteArrayInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return tocList;
    }
}
