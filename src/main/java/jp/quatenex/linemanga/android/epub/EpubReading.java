/*
 * Realm record for one book, keyed by bookId, that holds a page index and a list of page numbers.
 * The list is kept in pagesData as Java-serialized bytes: setPages encodes an ArrayList and
 * getPages decodes it. An empty byte array stands for an empty list, so either method can be
 * called on a new record without special cases.
 */
package jp.quatenex.linemanga.android.epub;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import jp.quatenex.linemanga.android.utils.DebugLog;

public class EpubReading extends RealmObject {
    @PrimaryKey
    private String bookId;
    /**
     * Defaults are page index 0 and no page bytes, so a fresh record reads back as page 0 with an
     * empty list.
     */
    private int pageIndex = 0;
    private byte[] pagesData = new byte[0];

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookId() {
        return this.bookId;
    }

    public void setPagesData(byte[] pagesData) {
        this.pagesData = pagesData;
    }

    public byte[] getPagesData() {
        return this.pagesData;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }

    // Pages are stored as a serialized ArrayList; an empty list is stored as no bytes.
    public final void setPages(ArrayList<Integer> pages) {
        // Starting from an empty array means that a serialization error also stores no bytes. The
        // old list is then replaced by an empty one rather than kept.
        byte[] data = new byte[0];
        // pages must not be null, since isEmpty is called on it directly.
        if (!pages.isEmpty()) {
            ObjectOutputStream oos = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(byteArrayOutputStream);
                oos.writeObject(pages);
                oos.flush();
                data = byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                DebugLog.log("error(could not convert to bytes):%s", e);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                    }
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        setPagesData(data);
    }

    /**
     * Returns a new empty list when no bytes are stored or decoding throws IOException or
     * ClassNotFoundException. The cast to ArrayList is unchecked, so element types are not checked
     * here.
     */
    public final ArrayList<Integer> getPages() {
        ArrayList<Integer> pages = new ArrayList();
        if (getPagesData().length > 0) {
            ObjectInputStream ois = null;
            ByteArrayInputStream byteArrayInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(getPagesData());
                ois = new ObjectInputStream(byteArrayInputStream);
                pages = (ArrayList) ois.readObject();
            } catch (IOException e) {
                DebugLog.log("error(could not convert to list):%s", e);
            } catch (ClassNotFoundException e) {
                DebugLog.log("error(could not convert to list):%s", e);
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                    }
                }
                if (byteArrayInputStream != null) {
                    try {
                        byteArrayInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return pages;
    }
}
