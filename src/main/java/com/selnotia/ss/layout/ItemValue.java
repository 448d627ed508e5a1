package com.selnotia.ss.layout;

/**
 * The value of a pivot cache item as a pivot value shows it: a number, date, boolean, text or
 * blank.
 */
public interface ItemValue {

    /**
     * The value as a number; dates give their serial number.
     */
    double getNumber();

    /**
     * True for a number or date value.
     */
    boolean isNumeric();
}
