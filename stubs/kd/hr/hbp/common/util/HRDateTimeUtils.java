// Stand-in of the host platform: date arithmetic.
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static Date addYear(Date d, int years) {
        return add(d, Calendar.YEAR, years);
    }

    public static Date addMonth(Date d, int months) {
        return add(d, Calendar.MONTH, months);
    }

    private static Date add(Date d, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
