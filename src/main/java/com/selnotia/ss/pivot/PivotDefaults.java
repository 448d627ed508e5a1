package com.selnotia.ss.pivot;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Defaults of pivot caches: the date that serial dates count from.
 */
public class PivotDefaults {

    private PivotDefaults() {
    }

    /**
     * The day before serial 1 in the 1900 date system, 1899-12-30, in UTC.
     */
    public static Calendar getBaseDate() {
        Calendar base = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        return base;
    }
}
