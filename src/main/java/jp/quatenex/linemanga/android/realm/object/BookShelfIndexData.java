package jp.quatenex.linemanga.android.realm.object;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model of a shelf index: its books, and one representative book per series, each in shelf
 * order. The lists link to BookShelfData records.
 */
public class BookShelfIndexData extends RealmObject {

    @PrimaryKey
    private int id;

    private RealmList<BookShelfData> allBookList = new RealmList<>();

    private RealmList<BookShelfData> allSeriesList = new RealmList<>();

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public RealmList<BookShelfData> getBooks() {
        return this.allBookList;
    }

    public RealmList<BookShelfData> getBookList() {
        return this.allBookList;
    }

    public RealmList<BookShelfData> getBookShelfDataList() {
        return this.allBookList;
    }

    public RealmList<BookShelfData> getSeriesBooks() {
        return this.allSeriesList;
    }

    public RealmList<BookShelfData> getSeriesList() {
        return this.allSeriesList;
    }
}
