/* Stand-in for the sibling base module (kd.imc.bdm.*): date utilities. */
package kd.imc.bdm.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /** The start (00:00:00.000) of the date's day. */
    public static Date trunc(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
