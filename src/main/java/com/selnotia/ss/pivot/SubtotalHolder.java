package com.selnotia.ss.pivot;

import com.selnotia.util.FormatHolder;

/**
 * Settings of a data field: its summary function, how its values are shown and their number
 * format.
 */
public interface SubtotalHolder {

    /**
     * The summary functions by value, 0 to 10.
     */
    SubtotalType[] SUBTOTALS = { SubtotalType.SUM, SubtotalType.COUNT, SubtotalType.AVERAGE, SubtotalType.MAX, SubtotalType.MIN,
            SubtotalType.PRODUCT, SubtotalType.COUNT_NUMS, SubtotalType.STDDEV, SubtotalType.STDDEVP, SubtotalType.VAR, SubtotalType.VARP };

    /**
     * The summary functions by the facade's calculation type (SummarizeCalcSum to SummarizeCalcVarp).
     */
    SubtotalType[] functions = SUBTOTALS;

    /**
     * The number format of the values.
     */
    FormatHolder getText();
}
