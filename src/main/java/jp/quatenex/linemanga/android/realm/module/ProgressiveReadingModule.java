package jp.quatenex.linemanga.android.realm.module;

/**
 * Realm module of progressive.rlmdb (PeriodicReadingData, IndiesReadingData, WebtoonReadingData).
 */
public class ProgressiveReadingModule {
}
