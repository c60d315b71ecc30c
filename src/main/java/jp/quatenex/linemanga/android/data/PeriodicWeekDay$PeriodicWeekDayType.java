/*
 * Maps the server's weekday numbers 1 to 7, Sunday first, to enum values. Each value also carries
 * the string resource for the day's label. valueOf does a linear search and falls back to INVALID
 * for any unknown number.
 */
package jp.quatenex.linemanga.android.data;

import jp.linebd.lbdmanga.R;

public enum PeriodicWeekDay$PeriodicWeekDayType {
	/**
	 * INVALID uses -1 in place of a resource id, so it has no label to look up.
	 */
	INVALID(0, -1),
	SUNDAY(1, R.string.sunday), 
	MONDAY(2, R.string.monday),
	TUESDAY(3, R.string.tuesday),
	WEDNESDAY(4, R.string.wednesday),
	THURSDAY(5, R.string.thursday), 
	FRIDAY(6, R.string.friday), 
	SATURDAY(7, R.string.saturday);

	private int type;
	private int resourceId;
	
	PeriodicWeekDay$PeriodicWeekDayType(final int type, final int resourceId) {
		this.type = type;
		this.resourceId = resourceId;
	}
	
	/**
	 * Example: 4 returns WEDNESDAY, while 0 and 9 both return INVALID.
	 */
	public static PeriodicWeekDay$PeriodicWeekDayType valueOf(int newType) {
		PeriodicWeekDay$PeriodicWeekDayType[] types = PeriodicWeekDay$PeriodicWeekDayType.values();
		for (PeriodicWeekDay$PeriodicWeekDayType type : types) {
			if (type.getType() == newType) {
				return type;
			}
		}
		return PeriodicWeekDay$PeriodicWeekDayType.INVALID;
	}
	
	public final int getStringResourceId() {
		return this.resourceId;
	}
	
	public final int getType() {
		return this.type;
	}

}
