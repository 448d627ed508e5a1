package com.selnotia.util;

/**
 * An object that holds a number format.
 */
public interface FormatHolder {

    NumberFormatCode getFormula();
}
