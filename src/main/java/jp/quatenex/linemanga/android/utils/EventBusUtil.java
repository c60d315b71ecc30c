/*
 * Registers and unregisters a Context with the default EventBus, checking isRegistered first.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;

import de.greenrobot.event.EventBus;

import jp.quatenex.linemanga.android.setting.AppConfig;

/**
 * 二重登録・未登録解除を避けてEventBusへ登録／解除する。
 */
public class EventBusUtil {

	/**
	 * Any exception from EventBus is swallowed, and its stack trace is printed only when
	 * AppConfig.debugEnabled is set; unregister does the same.
	 */
	public static void register(Context object) {
		try {
			EventBus eventBus = EventBus.getDefault();
			if (!eventBus.isRegistered(object)) {
				EventBus.getDefault().register(object);
			}
		} catch (Exception e) {
			if (AppConfig.debugEnabled) {
				e.printStackTrace();
			}
		}
	}

	public static void unregister(Context object) {
		try {
			EventBus eventBus = EventBus.getDefault();
			if (eventBus.isRegistered(object)) {
				EventBus.getDefault().unregister(object);
			}
		} catch (Exception e) {
			if (AppConfig.debugEnabled) {
				e.printStackTrace();
			}
		}
	}
}
