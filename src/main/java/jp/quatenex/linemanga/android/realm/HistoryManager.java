/*
 * Deprecated manager for the history.rlmdb Realm file, which holds the HistoryModule classes under
 * schema version 1. Callers reach it through one lazily created instance.
 */
package jp.quatenex.linemanga.android.realm;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import jp.quatenex.linemanga.android.realm.module.HistoryModule;

@Deprecated
public class HistoryManager extends BaseRealmManager {

	private static final Object instanceLock = new Object();
	private static HistoryManager instance;

	@Override
	protected final RealmConfiguration createRealmConfiguration(Context context) {
		return new RealmConfiguration.Builder(context)
			.schemaVersion(1L)
			.modules(new HistoryModule())
			.name("history.rlmdb")
			.build();
	}

	public static HistoryManager getInstance() {
		if (instance == null) {
			instance = new HistoryManager();
		}
		return instance;
	}

	protected HistoryManager() {
	}

	@Override
	public final Realm getRealm(Context context) {
		return super.getRealm(context);
	}

}
