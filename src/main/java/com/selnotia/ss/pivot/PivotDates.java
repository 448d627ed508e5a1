package com.selnotia.ss.pivot;

import java.util.Calendar;

/**
 * Dates of pivot caches, as serial numbers counted from a base date.
 */
public class PivotDates {

    private PivotDates() {
    }

    /**
     * The date serial days after base; the fraction is the time of day.
     */
    public static Calendar fromSerial(Calendar base, double serial) {
        Calendar date = (Calendar) base.clone();
        long days = (long) Math.floor(serial);
        date.add(Calendar.DAY_OF_MONTH, (int) days);
        date.add(Calendar.MILLISECOND, (int) Math.round((serial - days) * 86400000.0));
        return date;
    }

    /**
     * The date rounded to the second, as the files store dates.
     */
    public static Calendar adjustDate(Calendar date) {
        Calendar adjusted = (Calendar) date.clone();
        if (adjusted.get(Calendar.MILLISECOND) >= 500)
            adjusted.add(Calendar.SECOND, 1);
        adjusted.set(Calendar.MILLISECOND, 0);
        return adjusted;
    }

    /**
     * The date and time the calendar shows, as an instant in UTC, so that serial numbers do not
     * depend on the time zone.
     */
    public static java.util.Date toDate(Calendar date) {
        Calendar utc = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
                date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));
        utc.set(Calendar.MILLISECOND, date.get(Calendar.MILLISECOND));
        return utc.getTime();
    }

    /**
     * The serial number of a date made by toDate, in the 1900 date system: 1 is 1900-01-01,
     * and 1900-02-29 (which the system counts) is skipped, so 1900-03-01 is 61. The inverse of
     * DateUtil.serialToDate(0, serial).
     */
    public static double toSerial(java.util.Date date) {
        Calendar base = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        double days = (date.getTime() - base.getTimeInMillis()) / 86400000.0;
        return days < 61 ? days - 1 : days;
    }
}
