package jp.quatenex.linemanga.android.utils;

import java.util.Calendar;

import jp.linebd.lbdmanga.R;
import jp.quatenex.linemanga.android.LineManga;

/**
 * The current time and the week day of a date.
 */
public class DateUtil {

    /**
     * The days of the week; value is the one of {@link Calendar#DAY_OF_WEEK}, 0 for none.
     */
    public enum WeekDay {
        INVALID(0, 0),
        SUNDAY(Calendar.SUNDAY, R.string.sunday),
        MONDAY(Calendar.MONDAY, R.string.monday),
        TUESDAY(Calendar.TUESDAY, R.string.tuesday),
        WEDNESDAY(Calendar.WEDNESDAY, R.string.wednesday),
        THURSDAY(Calendar.THURSDAY, R.string.thursday),
        FRIDAY(Calendar.FRIDAY, R.string.friday),
        SATURDAY(Calendar.SATURDAY, R.string.saturday);

        public final int value;
        public final int textResId;

        WeekDay(int value, int textResId) {
            this.value = value;
            this.textResId = textResId;
        }
    }

    public static class DateInfo {
        public WeekDay dayOfWeek = WeekDay.INVALID;
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static DateInfo toDateInfo(Calendar calendar) {
        DateInfo info = new DateInfo();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        for (WeekDay weekDay : WeekDay.values()) {
            if (weekDay.value == day) {
                info.dayOfWeek = weekDay;
            }
        }
        return info;
    }

    /**
     * @return the name of the week day, "" for {@link WeekDay#INVALID}
     */
    public static String getDayOfWeekText(WeekDay weekDay) {
        return weekDay == WeekDay.INVALID ? "" : LineManga.getInstance().getString(weekDay.textResId);
    }
}
