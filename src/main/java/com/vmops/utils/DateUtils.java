package com.vmops.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic in the default time zone.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** The date the text gives in the SimpleDateFormat pattern. */
    public static Date parseDate(String pattern, String text) {
        try {
            // A new format on every call, since SimpleDateFormat holds state and must not be
            // shared between threads; the default time zone applies.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date of the form " + pattern + ": " + text, e);
        }
    }

    public static Date addMonths(Date date, int months) {
        // Month arithmetic clamps to the month's end: 31 January plus one month gives the last day
        // of February.
        return org.apache.commons.lang.time.DateUtils.addMonths(date, months);
    }

    public static Date addDays(Date date, int days) {
        return org.apache.commons.lang.time.DateUtils.addDays(date, days);
    }

    public static Date addOneDay(Date date) {
        return addDays(date, 1);
    }

    public static Date minusOneDay(Date date) {
        return addDays(date, -1);
    }

    /** Sets the calendar to the start of its day and returns it. */
    public static Calendar truncate(Calendar calendar) {
        // HOUR_OF_DAY resets afternoon times too; the calendar passed in is changed, not copied.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** The start of the day of the date. */
    public static Date truncate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return truncate(calendar).getTime();
    }

    /** Sets the calendar to the last millisecond of its day and returns it. */
    public static Calendar setMaxTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar;
    }

    /** The last millisecond of the day of the date. */
    public static Date setMaxTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return setMaxTime(calendar).getTime();
    }
}
