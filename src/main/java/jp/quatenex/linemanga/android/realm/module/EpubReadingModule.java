package jp.quatenex.linemanga.android.realm.module;

/**
 * Realm module of reading.rlmdb (EpubReading).
 */
public class EpubReadingModule {
}
