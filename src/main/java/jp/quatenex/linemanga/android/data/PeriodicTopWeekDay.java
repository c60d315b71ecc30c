/*
 * Holds one weekday section of a periodic top listing, filled by Gson from the week_date,
 * week_day_type, description, items and banner keys. The raw date string and day number are turned
 * into a Date and an enum value on first access and then cached in fields that carry no JSON key.
 * The nested enum maps day numbers, Sunday 1 through Saturday 7, to label and color resources and
 * a tab position. It also gives the previous and next day, wrapping around the week.
 */
package jp.quatenex.linemanga.android.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.api.PeriodicWeekResponse;
import jp.quatenex.linemanga.android.utils.DateFormatUtils;

public class PeriodicTopWeekDay implements Serializable, PeriodicWeekResponse.PeriodicTopInterface {

    public enum PeriodicTopWeekDayType {
        SUNDAY(1, R.string.sunday, R.color.periodic_top_weekday_sunday, 7),
        MONDAY(2, R.string.monday, R.color.periodic_top_weekday_monday, 1),
        TUESDAY(3, R.string.tuesday, R.color.periodic_top_weekday_tuesday, 2),
        WEDNESDAY(4, R.string.wednesday, R.color.periodic_top_weekday_wednesday, 3),
        THURSDAY(5, R.string.thursday, R.color.periodic_top_weekday_thursday, 4),
        FRIDAY(6, R.string.friday, R.color.periodic_top_weekday_friday, 5),
        SATURDAY(7, R.string.saturday, R.color.periodic_top_weekday_saturday, 6);

        private int weekDayType;
        private int labelResId;
        private int colorResId;
        /**
         * Tab order starts at Monday: MONDAY has 1 and SUNDAY has 7, whereas in the day number
         * SUNDAY is 1.
         */
        private int tabOrder;

        PeriodicTopWeekDayType(int weekDayType, int labelResId, int colorResId, int tabOrder) {
            this.weekDayType = weekDayType;
            this.labelResId = labelResId;
            this.colorResId = colorResId;
            this.tabOrder = tabOrder;
        }

        public final int getType() {
            return weekDayType;
        }

        public final int getLabelResId() {
            return labelResId;
        }

        public final int getColorResId() {
            return colorResId;
        }

        /**
         * Looks up by day number rather than by name. Any number outside 1 to 7, such as 0 or 8,
         * throws IllegalArgumentException.
         */
        public static PeriodicTopWeekDayType valueOf(int type) {
            for (PeriodicTopWeekDayType item : PeriodicTopWeekDayType.values()) {
                if (item.getType() == type) {
                    return item;
                }
            }
            throw new IllegalArgumentException("Invalid type.");
        }

        public final PeriodicTopWeekDayType getPrevious() {
            // Wraps at the start of the week: SUNDAY (1) gives SATURDAY, while MONDAY (2) gives
            // valueOf(1), which is SUNDAY.
            return (weekDayType == SUNDAY.getType()) ? SATURDAY : valueOf(weekDayType - 1);
        }

        public final PeriodicTopWeekDayType getNext() {
            // Wraps at the end of the week: SATURDAY (7) gives SUNDAY, and any other day gives the
            // day numbered one higher.
            return (weekDayType == SATURDAY.getType()) ? SUNDAY : valueOf(weekDayType + 1);
        }

        public final int getTabOrder() {
            return tabOrder;
        }
    }

    private static final long serialVersionUID = 1L;

    @SerializedName(value = "week_date")
    private String weekDateString;

    private Date weekDate;

    @SerializedName(value = "week_day_type")
    private int weekDayTypeInternal;

    private PeriodicTopWeekDayType weekDayType;

    /**
     * No serialized-name annotation here or on items, so Gson matches the JSON keys description
     * and items by field name.
     */
    private String description;

    private List<BookDTO> items;

    @SerializedName(value = "banner")
    private BannerData bannerData;

    public String getWeekDateString() {
        return weekDateString;
    }

    public Date getWeekDate() {
        // Parsed on the first call and kept; later calls return the cached Date without reading
        // weekDateString again.
        if (weekDate == null) {
            weekDate = DateFormatUtils.parse(weekDateString);
        }
        return weekDate;
    }

    public PeriodicTopWeekDayType getWeekDayType() {
        if (weekDayType == null) {
            // Resolved once from the raw number. A raw value of 0, which is what remains when
            // week_day_type was never set, makes this throw IllegalArgumentException.
            weekDayType = PeriodicTopWeekDayType.valueOf(weekDayTypeInternal);
        }
        return weekDayType;
    }

    public String getDescription() {
        return description;
    }

    public List<BookDTO> getItems() {
        return items;
    }

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    public BannerData getBannerData() {
        return bannerData;
    }

    public boolean hasBannerData() {
        return bannerData != null;
    }
}
