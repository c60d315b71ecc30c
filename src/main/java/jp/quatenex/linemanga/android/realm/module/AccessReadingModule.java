package jp.quatenex.linemanga.android.realm.module;

/**
 * Realm module of AccessReading.rlmdb (AccessReading, AccessGeneralSetting).
 */
public class AccessReadingModule {
}
