package com.selnotia.ss.layout;

/**
 * How a pivot field totals its items.
 */
public final class SubtotalOptions {

    /**
     * No subtotals, the automatic subtotal of the data fields' own functions, or the custom
     * functions chosen for the field.
     */
    public enum Mode {
        NONE, AUTOMATIC, CUSTOM
    }

    private SubtotalOptions() {
    }
}
