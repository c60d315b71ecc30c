/*
 * Formats dates with patterns read from string resources, parses server text by trying a fixed
 * list of patterns in turn, and turns durations in seconds into localized day, hour or minute
 * strings, where the shortest branch raises a zero count to one.
 */
package jp.quatenex.linemanga.android.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.setting.AppConfig;

public class DateFormatUtils {

	/**
	 * Guards the shared objects in formats, which parse uses for one caller at a time.
	 */
	private static final Object lock = new Object();

	// 対応している日付フォーマット
	private static final GmtPlusNineDateFormat[] formats = new GmtPlusNineDateFormat[] {
		new GmtPlusNineDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
		new GmtPlusNineDateFormat("yyyy-MM-dd", Locale.US),
		new GmtPlusNineDateFormat("yyyy/MM/dd", Locale.US),
		new GmtPlusNineDateFormat("yyyy.MM.dd", Locale.US),
		new GmtPlusNineDateFormat("yyyyMMddHHmmss", Locale.US),
	};

	public static String formatYmdHm(Context context, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.dateformat_ymdhm), Locale.US);
		return format.format(date);
	}

	public static DateFormat createYmdFormat(Context context) {
		return new SimpleDateFormat(context.getString(R.string.dateformat_ymd), Locale.US);
	}

	public static String formatYmd(Context context, Date date) {
		return createYmdFormat(context).format(date);
	}

	public static DateFormat createMdFormat(Context context) {
		return new SimpleDateFormat(context.getString(R.string.dateformat_md), Locale.US);
	}

	public static String formatMd(Context context, Date date) {
		return createMdFormat(context).format(date);
	}

	public static String formatYmdPermit(Context context, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.dateformat_ymd_permit), Locale.US);
		return format.format(date);
	}

	/**
	 * Returns null for null or empty text or when no pattern accepts it; each rejected pattern is
	 * logged only while AppConfig.debugEnabled is set.
	 */
	public static Date parse(String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}

		synchronized (lock) {
			for (GmtPlusNineDateFormat format : formats) {
				try {
					return format.parse(text);
				} catch (ParseException e) {
					if (AppConfig.debugEnabled) {
						DebugLog.log("ParseException text:%s format:%s", text, format.toPattern());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Example: 90000 s gives 1 day 1 hour; 86400 s gives the day-only string; 1800 s gives 0
	 * hours, shown as 1 hour.
	 */
	public static String formatDuration(Context context, int seconds) {
		int days = seconds / (60 * 60 * 24);
		int hours = (seconds / (60 * 60)) % 24;

		if (days > 0) {
			if (hours > 0) {
				return context.getString(R.string.date_format_DH, days, hours);
			} else {
				return context.getString(R.string.date_format_D, days);
			}
		} else {
			if (hours <= 0) {
				hours = 1;
			}
			return context.getString(R.string.date_format_H, hours);
		}
	}

	/**
	 * Example: 5400 s gives 1 hour 30 minutes; 30 s gives 0 minutes, shown as 1; from one day up,
	 * minutes are dropped and hours may be 0.
	 */
	public static String formatDurationMinutes(Context context, int seconds) {
		int days = seconds / (60 * 60 * 24);
		int hours = (seconds / (60 * 60)) % 24;
		int minutes = (seconds % (60 * 60)) / 60;

		if (days > 0) {
			return context.getString(R.string.date_format_DH, days, hours);
		} else if (hours > 0) {
			return context.getString(R.string.date_format_HM, hours, minutes);
		} else {
			if (minutes <= 0) {
				minutes = 1;
			}
			return context.getString(R.string.date_format_M, minutes);
		}
	}
}
