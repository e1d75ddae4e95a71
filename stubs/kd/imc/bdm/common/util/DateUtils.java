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

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** The start of the first day of the date's month. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The start of the last day of the date's month. */
    public static Date getLastDateOfMonth(Date date) {
        return addDay(getFirstDateOfMonth(addMonth(getFirstDateOfMonth(date), 1)), -1);
    }

    /** Reads "yyyy-MM-dd", optionally followed by " HH:mm:ss". */
    public static Date handleDate(String text) {
        try {
            return new java.text.SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** The date written in the pattern, or null when it is not. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return text == null ? null : new java.text.SimpleDateFormat(pattern).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /** Whole days from the first date to the second. */
    public static int timeDifferenceDay(Date from, Date to) {
        return (int) ((to.getTime() - from.getTime()) / (24L * 60 * 60 * 1000));
    }

    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /** The last second of the date's day. */
    public static Date getDayEnd(Date date) {
        return new Date(addDay(trunc(date), 1).getTime() - 1000);
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new java.text.SimpleDateFormat(pattern).format(date);
    }
}
