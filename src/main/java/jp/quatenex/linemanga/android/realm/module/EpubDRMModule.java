package jp.quatenex.linemanga.android.realm.module;

/**
 * Realm module of drm.rlmdb (EpubDRM).
 */
public class EpubDRMModule {
}
