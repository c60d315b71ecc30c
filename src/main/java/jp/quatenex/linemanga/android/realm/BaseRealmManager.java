/*
 * Base for managers that each own one Realm file. Subclasses supply the configuration, which is
 * built lazily from the first context given and then reused both to open and to delete that file.
 */
package jp.quatenex.linemanga.android.realm;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public abstract class BaseRealmManager {

	/**
	 * Because the lock is static, every subclass and every instance shares it.
	 */
	protected static final Object LOCK = new Object();

	private RealmConfiguration configuration;

	protected abstract RealmConfiguration createRealmConfiguration(Context context);

	public final void resetRealm(Context context) {
		synchronized (LOCK) {
			if (configuration == null) {
				configuration = createRealmConfiguration(context);
			}
			Realm.deleteRealm(configuration);
		}
	}

	protected Realm getRealm(Context context) {
		synchronized (LOCK) {
			if (configuration == null) {
				configuration = createRealmConfiguration(context);
			}
			return Realm.getInstance(configuration);
		}
	}

}
