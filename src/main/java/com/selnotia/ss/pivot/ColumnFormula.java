package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DateTimeValue;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;

import java.util.Calendar;

/**
 * A date item of a pivot field. Its date is packed into a long: year in bits 48 and up, month in
 * 32-47, day in 24-31, hour in 16-23, minute in 8-15 and second in 0-7, so packed dates order
 * like the dates. Its number is the serial date.
 */
public class ColumnFormula extends CellValue {

    /**
     * Days before each month of a year that is not a leap year, by month minus 1.
     */
    private static final short[] CUMULATIVE_DAYS = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

    private long packed;

    public ColumnFormula(int year, int month, int day, int hour, int minute, int second) {
        this.packed = pack(year, month, day, hour, minute, second);
        this.type = 1;
        this.number = toDouble(packed);
    }

    protected ColumnFormula(ColumnFormula from, CopyInfo ci) {
        super(from, ci);
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return new ColumnFormula(this, ci);
    }

    @Override
    public void copy(Const source, CopyInfo ci) {
        super.copy(source, ci);
        packed = ((ColumnFormula) source).packed;
    }

    private static long pack(int year, int month, int day, int hour, int minute, int second) {
        return second + (minute << 8) + (hour << 16) + ((long) day << 24) + (((long) (month + (year << 16))) << 32);
    }

    /**
     * The key that the date items of a field are looked up by: the packed date as a Long.
     */
    public static Object makeKey(int year, int month, int day, int hour, int minute, int second) {
        return Long.valueOf(pack(year, month, day, hour, minute, second));
    }

    public long getDateBits() {
        return packed;
    }

    /**
     * The packed date, as makeKey gives it.
     */
    @Override
    public Object getKey() {
        return Long.valueOf(packed);
    }

    public long getSerial() {
        return packed;
    }

    @Override
    public boolean isDate() {
        return true;
    }

    @Override
    public Calendar getDate() {
        return toCalendar(packed);
    }

    /**
     * Packs the date of a serial number; dateMode 0 is the 1900 date system, 1 the 1904 system.
     */
    public static long toBits(int dateMode, double serial) {
        DateTimeValue date = new DateTimeValue(serial);
        date.fromSerial(dateMode, serial, 3);
        return pack(date.year, date.month, date.day, date.hour, date.minute, date.second);
    }

    /**
     * Packs the date of a serial number of the 1900 date system, which env's values are in.
     */
    public static long toDateBits(EngineContext env, double serial) {
        return toBits(0, serial);
    }

    /**
     * The serial number of a packed date in the 1900 date system; 0 packs no date and gives 0.
     */
    public static double toDouble(long bits) {
        if (bits == 0L)
            return 0.0;
        int year = (int) (bits >> 48 & 0xFFFF);
        int month = (int) (bits >> 32 & 0xFFFF);
        // 1900 counts as a leap year, as the 1900 date system has it.
        int leaps = (year - 1897) / 4;
        leaps -= year <= 2001 ? 0 : (year - 2001) / 100 - (year - 2001) / 400;
        int days = 365 * (year - 1900) + leaps + CUMULATIVE_DAYS[month - 1]
                + (DateTimeValue.isLeapYear(year) && month > 2 ? 1 : 0) + ((int) (bits >> 24) & 0xFF);
        double seconds = (((int) (bits >> 16) & 0xFF) * 60 + ((int) (bits >> 8) & 0xFF)) * 60.0 + ((int) bits & 0xFF);
        return days + seconds / 86400.0;
    }

    /**
     * The date of a packed date as a calendar of the default time zone.
     */
    public static Calendar toCalendar(long bits) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set((int) (bits >> 48 & 0x7FFF), (int) (bits >> 32 & 0xFF) - 1, (int) (bits >> 24 & 0xFF),
                (int) (bits >> 16 & 0xFF), (int) (bits >> 8 & 0xFF), (int) (bits & 0xFF));
        return calendar;
    }
}
