/*
 * Stores per-book reading data and one app-wide settings row in their own Realm file. Each public
 * method opens a Realm through getRealm, looks up the book record by its label field or the
 * settings row with id 1, reads or writes it, and closes the Realm in a finally block. Book writes
 * use copyToRealmOrUpdate, which also inserts records built in memory for books not yet stored.
 * Every failure is swallowed, printed only when AppConfig.debugEnabled is set, and the method then
 * returns its default.
 */
package jp.quatenex.linemanga.android.realm;

import android.content.Context;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.linemanga.android.epub.EpubTocInfo;
import jp.quatenex.linemanga.android.realm.module.AccessReadingModule;
import jp.quatenex.linemanga.android.realm.object.AccessGeneralSetting;
import jp.quatenex.linemanga.android.realm.object.AccessReading;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class AccessReadingManager extends BaseRealmManager {

	public AccessReadingManager(){
		super();
	}

	@Override
	protected final RealmConfiguration createRealmConfiguration(Context context) {
		// The file name keeps this store apart from history.rlmdb, which HistoryManager opens with
		// the same base class.
		return new RealmConfiguration.Builder(context)
			.schemaVersion(1L)
			.modules(new AccessReadingModule())
			.name("AccessReading.rlmdb")
			.build();
	}

	@Override
	protected final Realm getRealm(Context context) {
		// Locks this manager first and then, inside the base method, the shared LOCK, so opening a
		// Realm is serialized with findReading and findGeneralSetting on the same instance.
		synchronized (this) {
			return super.getRealm(context);
		}
	}

	private AccessReading findReading(Realm realm, String bookId) {
		synchronized (this) {
			AccessReading reading = null;
			// A null id yields null, which callers treat the same as a book with no record.
			if (bookId != null) {
				reading = realm.where(AccessReading.class)
						.equalTo("label", bookId)
						.findFirst();
			}
			return reading;
		}
	}

	private AccessGeneralSetting findGeneralSetting(Realm realm) {
		synchronized (this) {
			// The settings table is used as a single row keyed by id 1. A missing row is created
			// and committed in its own transaction, so callers must call this before they begin a
			// write transaction themselves.
			AccessGeneralSetting setting = realm.where(AccessGeneralSetting.class).equalTo("id", Integer.valueOf(1)).findFirst();
			if (setting == null) {
				realm.beginTransaction();
				setting = realm.createObject(AccessGeneralSetting.class);
				setting.setId(1);
				realm.commitTransaction();
			}
			return setting;
		}
	}

	/**
	 * Serialises tocList into the record through saveTocList and then upserts it, which inserts a
	 * record a caller built in memory or updates a stored one. The caller keeps ownership of the
	 * open Realm and closes it.
	 */
	private static void saveReading(AccessReading reading, ArrayList<EpubTocInfo> tocList, Realm realm) {
		realm.beginTransaction();
		reading.saveTocList(tocList);
		realm.copyToRealmOrUpdate(reading);
		realm.commitTransaction();
	}

	/**
	 * Returns a new empty list when context or bookId is null, when no record exists, or when an
	 * error occurs.
	 */
	public final ArrayList<EpubTocInfo> getTocList(Context context, String bookId) {
		ArrayList<EpubTocInfo> result = new ArrayList<EpubTocInfo>();

		if (context == null || bookId == null) {
			return result;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessReading reading = findReading(realm, bookId);
			if (reading != null) {
				result = reading.loadTocList();
			}
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
		return result;
	}

	/**
	 * Appends toc unless an entry with the same non-empty pageUrl is already stored. For example,
	 * with pages "a" and "b" stored, adding "b" changes nothing, while adding "c" appends it and
	 * saves. An entry whose pageUrl is empty never matches, so it is always appended. A missing
	 * record is created in memory and inserted by the save.
	 */
	public final void addToc(Context context, String bookId, EpubTocInfo toc) {
		if (bookId == null) {
			return;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessReading reading = findReading(realm, bookId);
			if (reading == null) {
				reading = new AccessReading();
				reading.setLabel(bookId);
			}
			ArrayList<EpubTocInfo> tocList = reading.loadTocList();
			String pageUrl = toc.pageUrl;
			EpubTocInfo exist = null;
			if (tocList != null && !tocList.isEmpty()) {
				for (EpubTocInfo info : tocList) {
					if (!TextUtils.isEmpty(info.pageUrl) && info.pageUrl.equals(pageUrl)) {
						exist = info;
						break;
					}
				}
			}
			if (exist == null) {
				tocList.add(toc);
				saveReading(reading, tocList, realm);
			}
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

	/**
	 * Replaces the book's whole list and creates the record if it is absent. Unlike addToc, this
	 * method makes no duplicate check.
	 */
	public final void saveTocList(Context context, String bookId, ArrayList<EpubTocInfo> tocList) {
		if (bookId == null) {
			return;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessReading reading = findReading(realm, bookId);
			if (reading == null) {
				reading = new AccessReading();
				reading.setLabel(bookId);
			}
			saveReading(reading, tocList, realm);
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

	public final void removeToc(Context context, String bookId, String pageUrl) {
		if (context == null || bookId == null || pageUrl == null) {
			return;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessReading reading = findReading(realm, bookId);
			if (reading != null) {
				final ArrayList<EpubTocInfo> tocList = reading.loadTocList();
				if (CollectionUtils.isNotEmpty(tocList)) {
					// Scans from the end and stops at the first hit, so only the last entry with
					// that pageUrl is removed. For [a, b, a], removing a drops index 2 and keeps
					// index 0. Nothing is written when no entry matches.
					for (int i = tocList.size() - 1; i >= 0; i--) {
						if (pageUrl.equals(tocList.get(i).pageUrl)) {
							tocList.remove(i);
							saveReading(reading, tocList, realm);
							break;
						}
					}
				}
			}
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

	/**
	 * Returns the record's note, or null when the id is null, the book has no record, or the read
	 * fails.
	 */
	public final String getReadingData(Context context, String bookId) {
		if (bookId == null) {
			return null;
		}
		String result = null;
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessReading reading = findReading(realm, bookId);
			if (reading != null) {
				result = reading.getNote();
			}
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
		return result;
	}

	public final void setReadingData(Context context, String bookId, String content) {
		if (context == null || bookId == null) {
			return;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessReading reading = findReading(realm, bookId);
			if (reading == null) {
				// An empty note for an unknown book creates no record. An existing record is
				// overwritten even when the new note is empty or null.
				if (TextUtils.isEmpty(content)) {
					return;
				}
				reading = new AccessReading();
				reading.setLabel(bookId);
			}
			realm.beginTransaction();
			reading.setNote(content);
			realm.copyToRealmOrUpdate(reading);
			realm.commitTransaction();
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

	/**
	 * Returns 0 when anything fails, so callers cannot tell a failure from a stored 0.
	 */
	public final float getFloatSetting(Context context) {
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessGeneralSetting setting = findGeneralSetting(realm);
			return setting.getFloatValue();
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
		return 0;
	}

	public final void setFloatSetting(Context context, float value) {
		Realm realm = null;
		try {
			realm = getRealm(context);
			// findGeneralSetting runs before beginTransaction because it may open and commit its
			// own transaction to create the row.
			AccessGeneralSetting setting = findGeneralSetting(realm);
			realm.beginTransaction();
			setting.setFloatValue(value);
			realm.commitTransaction();
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

	/**
	 * Returns null on failure, the same result as an unset value.
	 */
	public final String getStringSetting(Context context) {
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessGeneralSetting setting = findGeneralSetting(realm);
			return setting.getStringValue();
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
		return null;
	}

	public final void setStringSetting(Context context, String value) {
		Realm realm = null;
		try {
			realm = getRealm(context);
			// The row lookup comes before beginTransaction, as in setFloatSetting, because the
			// lookup may write the row itself.
			AccessGeneralSetting setting = findGeneralSetting(realm);
			realm.beginTransaction();
			setting.setStringValue(value);
			realm.commitTransaction();
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

	/**
	 * Only one key-value pair is stored, so the value comes back only when settingKey equals the
	 * stored key. After saveSettingPair(context, "mode", "x"), asking for "mode" gives "x" and
	 * asking for "other" gives null.
	 */
	public final String getSettingValueIfMatch(Context context, String settingKey) {
		if (settingKey == null) {
			return null;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			final AccessGeneralSetting generalSetting = findGeneralSetting(realm);
			if (!TextUtils.isEmpty(settingKey) && settingKey.equals(generalSetting.getKey())) {
				return generalSetting.getValue();
			}
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
		return null;
	}

	/**
	 * Overwrites the previously stored pair, whatever its key was; value may be null.
	 */
	public final void saveSettingPair(Context context, String key, String value) {
		if (context == null || key == null) {
			return;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessGeneralSetting generalSetting = findGeneralSetting(realm);
			realm.beginTransaction();
			generalSetting.setKey(key);
			generalSetting.setValue(value);
			realm.commitTransaction();
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

	/**
	 * Drops the records of every book. The settings row stays.
	 */
	public final void resetAllReading(Context context) {
		if (context == null) {
			return;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			realm.beginTransaction();
			// Calling clear on the query result deletes the matched objects from the Realm, which
			// is why it runs inside the write transaction.
			realm.where(AccessReading.class).findAll().clear();
			realm.commitTransaction();
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

	/**
	 * Deletes one book's record together with its toc list and note. Nothing happens if the book
	 * has no record.
	 */
	public final void resetReading(Context context, String bookId) {
		if (context == null || bookId == null) {
			return;
		}
		Realm realm = null;
		try {
			realm = getRealm(context);
			AccessReading reading = findReading(realm, bookId);
			if (reading != null) {
				realm.beginTransaction();
				reading.removeFromRealm();
				realm.commitTransaction();
			}
		} catch (Throwable tr) {
			if (AppConfig.debugEnabled) {
				tr.printStackTrace();
			}
		} finally {
			if (realm != null) {
				realm.close();
			}
		}
	}

}
