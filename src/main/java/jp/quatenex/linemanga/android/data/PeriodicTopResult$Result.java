/*
 * Holds the parsed payload of the periodic top response: the raw number for today's weekday and
 * the list of weekday entries. getTodayWeekDayType converts the raw number to an enum value on
 * first use and caches it. hasWeekDays treats a null list and an empty list alike.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PeriodicTopResult$Result{
	private PeriodicTopWeekDay.PeriodicTopWeekDayType todayWeekDayType;
	@SerializedName(value="today_week_day_type")
	private int todayWeekDayTypeInternal;
	@SerializedName(value="week_days")
    private List<PeriodicTopWeekDay> weekDays;
	
	public PeriodicTopWeekDay.PeriodicTopWeekDayType getTodayWeekDayType() {
        // Only the first call converts the raw number; later calls reuse the cached value.
        if (this.todayWeekDayType == null) {
        	todayWeekDayType = PeriodicTopWeekDay.PeriodicTopWeekDayType.valueOf(this.todayWeekDayTypeInternal);
        }
        return this.todayWeekDayType;
    }
	
	 public List<PeriodicTopWeekDay> getWeekDays() {
	        return this.weekDays;
	    }
	 
	 public boolean hasWeekDays() {
	        return this.weekDays != null && this.weekDays.size() > 0;
	    }
}
