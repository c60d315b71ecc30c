/*
 * Pairs a weekday type with its display title for a periodic list heading; both are fixed at
 * construction.
 */
package jp.quatenex.linemanga.android.data;

public class PeriodicListTitle {
    private String title;

    private PeriodicWeekDay$PeriodicWeekDayType weekDayType;

    public PeriodicListTitle(PeriodicWeekDay$PeriodicWeekDayType weekDayType, String title) {
        this.weekDayType = weekDayType;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public PeriodicWeekDay$PeriodicWeekDayType getWeekDayType() {
        return weekDayType;
    }

}
