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
}
