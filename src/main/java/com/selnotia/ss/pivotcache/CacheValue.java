package com.selnotia.ss.pivotcache;

import java.util.Calendar;

/**
 * One value of a cache field: a number, a string, a date, a boolean, an error or a missing value.
 * A shared item also knows its position among the shared items of its field.
 */
public class CacheValue {
    static final int MISSING = 0;
    static final int NUMBER = 1;
    static final int STRING = 2;
    static final int BOOLEAN = 3;
    static final int ERROR = 4;
    static final int DATE = 5;

    private final int type;
    private double number;
    private String string;
    private Calendar date;
    private Calendar baseDate;
    private int sharedIndex = -1;

    /**
     * A missing value.
     */
    protected CacheValue() {
        this.type = MISSING;
    }

    public CacheValue(double value) {
        this.type = NUMBER;
        this.number = value;
    }

    public CacheValue(boolean value) {
        this.type = BOOLEAN;
        this.number = value ? 1 : 0;
    }

    public CacheValue(String value) {
        this.type = STRING;
        this.string = value;
    }

    public CacheValue(Calendar value) {
        this.type = DATE;
        this.date = value;
    }

    /**
     * An error value of the given code (0 #NULL!, 7 #DIV/0!, 15 #VALUE!, 23 #REF!, 29 #NAME?, 36
     * #NUM!, 42 #N/A).
     */
    protected CacheValue(byte errorCode) {
        this.type = ERROR;
        this.number = errorCode;
    }

    public static CacheValue missing() {
        return new CacheValue();
    }

    public static ErrorValue error(byte code) {
        return new ErrorValue(code);
    }

    public boolean isNumber() {
        return type == NUMBER;
    }

    public boolean isString() {
        return type == STRING;
    }

    public boolean isDate() {
        return type == DATE;
    }

    public boolean isBoolean() {
        return type == BOOLEAN;
    }

    public boolean isError() {
        return type == ERROR;
    }

    public boolean isMissing() {
        return type == MISSING;
    }

    /**
     * The number; for a date, the days from the base date of the cache.
     */
    public double getNumber() {
        if (type == DATE && date != null) {
            Calendar base = baseDate;
            if (base == null) {
                base = Calendar.getInstance();
                base.clear();
                base.set(1899, Calendar.DECEMBER, 30);
            }
            return (date.getTimeInMillis() + date.get(Calendar.ZONE_OFFSET) + date.get(Calendar.DST_OFFSET)
                    - base.getTimeInMillis() - base.get(Calendar.ZONE_OFFSET) - base.get(Calendar.DST_OFFSET))
                    / 86400000.0;
        }
        return number;
    }

    public String getString() {
        return string;
    }

    public Calendar getDate() {
        return date;
    }

    public boolean getBoolean() {
        return number != 0;
    }

    /**
     * The text of an error value, such as "#N/A"; null for other values.
     */
    public String getErrorText() {
        if (type != ERROR)
            return null;
        switch ((int) number) {
        case 0:
            return "#NULL!";
        case 7:
            return "#DIV/0!";
        case 15:
            return "#VALUE!";
        case 23:
            return "#REF!";
        case 29:
            return "#NAME?";
        case 36:
            return "#NUM!";
        default:
            return "#N/A";
        }
    }

    /**
     * Sets the date that the dates of the cache count from.
     */
    public void setBaseDate(Calendar baseDate) {
        this.baseDate = baseDate;
    }

    public Calendar getBaseDate() {
        return baseDate;
    }

    /**
     * The position of this value among the shared items of its field, or -1.
     */
    public int getSharedIndex() {
        return sharedIndex;
    }

    public void setSharedIndex(int sharedIndex) {
        this.sharedIndex = sharedIndex;
    }
}
