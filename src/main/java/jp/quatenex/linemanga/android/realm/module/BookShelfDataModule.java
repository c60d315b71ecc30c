package jp.quatenex.linemanga.android.realm.module;

/**
 * Realm module of bookShelf.rlmdb (BookShelfData, BookShelfIndexData).
 */
public class BookShelfDataModule {
}
