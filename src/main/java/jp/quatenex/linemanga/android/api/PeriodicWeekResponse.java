/*
 * Models the weekly view of the periodic API, holding the current weekday type and a list of
 * per-day entries. isValid runs its checks in a fixed order and rejects the reply at the first
 * failure. Result converts the raw weekday number into an enum on first request and caches it.
 */
package jp.quatenex.linemanga.android.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.quatenex.linemanga.android.data.PeriodicTopWeekDay;
import jp.quatenex.linemanga.android.network.ApiResponse;
import lombok.Getter;

public class PeriodicWeekResponse extends ApiResponse {

	@Getter
	private Result result;

	public boolean hasResult() {
		return result != null;
	}

	/**
	 * Checks in order: auth status, response status, result present, at least one weekday, then
	 * every weekday having a non-null date. A single day without a date rejects the whole reply.
	 */
	@Override
	public boolean isValid() {
		if (!isValidAuthStatus()) {
			return false;
		}

		if (!isValidResponseStatus()) {
			return false;
		}

		if (!hasResult()) {
			return false;
		}

		if (!result.hasWeekDays()) {
			return false;
		}

		List<PeriodicTopWeekDay> weekDays = result.getWeekDays();
		for (PeriodicTopWeekDay weekDay : weekDays) {
			if (weekDay.getWeekDate() == null) {
				return false;
			}
		}

		return true;
	}

	public static class Result {

		@SerializedName("today_week_day_type")
		private int todayWeekDayTypeInternal;
		@Getter
		@SerializedName("week_days")
		private List<PeriodicTopWeekDay> weekDays;

		private PeriodicTopWeekDay.PeriodicTopWeekDayType todayWeekDayType;

		/**
		 * Converts the raw JSON integer through the enum's valueOf(int) on the first call and
		 * reuses the stored value afterwards.
		 */
		public PeriodicTopWeekDay.PeriodicTopWeekDayType getTodayWeekDayType() {
			if (todayWeekDayType == null) {
				todayWeekDayType = (PeriodicTopWeekDay.PeriodicTopWeekDayType.valueOf(todayWeekDayTypeInternal));
			}
			return todayWeekDayType;
		}

		public boolean hasWeekDays() {
			return weekDays != null && weekDays.size() > 0;
		}

		@Getter
		private int gender;
	}

	public interface PeriodicTopInterface {}
}
