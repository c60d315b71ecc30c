/*
 * Holds one weekday entry of a periodic listing: a description, its items and the raw weekday
 * number. getType converts that number with PeriodicWeekDay$PeriodicWeekDayType.valueOf on first
 * use and caches the result.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PeriodicWeekDay {
	private String description;
    private List<PeriodicTopItem> items;
    @SerializedName(value="week_day_type")
    private int weekDayType;
    
    /**
     * Marked transient, so Gson and Java serialization skip it. It is filled only by getType.
     */
    private transient PeriodicWeekDay$PeriodicWeekDayType type;
    
    public String getDescription() {
        return this.description;
    }

    public List<PeriodicTopItem> getPeriodicTopItems() {
        return this.items;
    }

    public PeriodicWeekDay$PeriodicWeekDayType getType() {
        if (this.type == null) {
            this.type = PeriodicWeekDay$PeriodicWeekDayType.valueOf(this.weekDayType);
        }
        return this.type;
    }
    
    public boolean hasPeriodicTopItems() {
        return this.items != null && this.items.size() > 0;
    }

}
