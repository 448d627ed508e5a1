package com.selnotia.ss.pivot;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Converts serial dates of a workbook to dates. Serial 1 is 1900-01-01 in the 1900 date system
 * (which counts 1900-02-29) and 1904-01-02 in the 1904 date system; the fraction is the time of
 * day.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * The date of serial; dateSystem is 0 for the 1900 system and 1 for the 1904 system.
     */
    public static Date serialToDate(int dateSystem, double serial) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        if (dateSystem == 1)
            calendar.set(1904, Calendar.JANUARY, 1);
        else
            calendar.set(1899, Calendar.DECEMBER, serial < 61 ? 31 : 30);
        long days = (long) Math.floor(serial);
        long millis = Math.round((serial - days) * 86400000.0);
        calendar.add(Calendar.DAY_OF_MONTH, (int) days);
        calendar.add(Calendar.MILLISECOND, (int) millis);
        return calendar.getTime();
    }

    /**
     * A calendar in UTC that holds date.
     */
    public static Calendar dateToCalendar(Date date) {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
    }
}
