package jp.quatenex.linemanga.android.realm.module;

/**
 * Realm module of history.rlmdb.
 */
public class HistoryModule {
}
