package com.selnotia.ss;

import com.selnotia.util.FormulaException;

/**
 * The failure to open or compile a range or a formula; the message names it.
 */
public class BiffException extends FormulaException {

    /**
     * The data given does not make a valid range or formula.
     */
    public static final String INVALIDBITS = "InvalidBits";

    public BiffException(String message) {
        super(message);
    }
}
