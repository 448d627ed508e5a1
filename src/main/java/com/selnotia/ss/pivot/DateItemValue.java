package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;

import java.util.Calendar;

/**
 * A shared item that holds a date. It is numeric: its number is the serial date.
 */
public class DateItemValue extends SharedItem {
    private Calendar date;

    public DateItemValue(Calendar date) {
        super((byte) 0, toSerial(date));
        this.date = date;
    }

    protected DateItemValue(DateItemValue from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    /**
     * The serial number of date: days since 1899-12-30, with the time as the fraction.
     */
    static double toSerial(Calendar date) {
        Calendar base = (Calendar) date.clone();
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        long offset = date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET);
        long baseOffset = base.get(Calendar.ZONE_OFFSET) + base.get(Calendar.DST_OFFSET);
        double millis = (date.getTimeInMillis() + offset) - (base.getTimeInMillis() + baseOffset);
        return millis / 86400000.0;
    }

    /**
     * The date of serial packed into a key: second in bits 0-7, minute in 8-15, hour in 16-23,
     * day in 24-31, month in 32-39 and year in 48-62.
     */
    public static long toKey(EngineContext context, double serial) {
        long days = (long) Math.floor(serial);
        long seconds = Math.round((serial - days) * 86400.0);
        if (seconds >= 86400) {
            days++;
            seconds -= 86400;
        }
        java.time.LocalDate date = java.time.LocalDate.of(1899, 12, 30).plusDays(days);
        long hour = seconds / 3600;
        long minute = (seconds / 60) % 60;
        long second = seconds % 60;
        return ((long) date.getYear() << 48) | ((long) date.getMonthValue() << 32) | ((long) date.getDayOfMonth() << 24)
                | (hour << 16) | (minute << 8) | second;
    }

    /**
     * The date of the item packed as toKey packs it.
     */
    public long getDateKey() {
        return toKey(null, getNumber());
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new DateItemValue(this, copyInfo);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        super.copy(source, copyInfo);
        DateItemValue from = (DateItemValue) source;
        this.date = from.date != null ? (Calendar) from.date.clone() : null;
    }

    @Override
    public boolean isDate() {
        return true;
    }

    /**
     * A date is numeric, though it is not a plain number.
     */
    @Override
    public boolean isNumeric() {
        return true;
    }

    @Override
    public boolean isMissing() {
        return false;
    }

    @Override
    public boolean isMissingItem() {
        return false;
    }

    @Override
    public Calendar getDate() {
        return date;
    }

    @Override
    public String toString() {
        if (comment != null || date == null)
            return super.toString();
        return String.format("%04d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }
}
