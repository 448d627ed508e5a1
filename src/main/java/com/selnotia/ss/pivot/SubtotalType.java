package com.selnotia.ss.pivot;

import com.selnotia.util.ShortEnum;

/**
 * The summary function of a data field: 0 sum, 1 count, 2 average, 3 max, 4 min, 5 product, 6
 * count numbers, 7 standard deviation, 8 population standard deviation, 9 variance, 10 population
 * variance.
 */
public final class SubtotalType extends ShortEnum {
    public static final SubtotalType SUM = new SubtotalType((short) 0);
    public static final SubtotalType COUNT = new SubtotalType((short) 1);
    public static final SubtotalType AVERAGE = new SubtotalType((short) 2);
    public static final SubtotalType MAX = new SubtotalType((short) 3);
    public static final SubtotalType MIN = new SubtotalType((short) 4);
    public static final SubtotalType PRODUCT = new SubtotalType((short) 5);
    public static final SubtotalType COUNT_NUMS = new SubtotalType((short) 6);
    public static final SubtotalType STDDEV = new SubtotalType((short) 7);
    public static final SubtotalType STDDEVP = new SubtotalType((short) 8);
    public static final SubtotalType VAR = new SubtotalType((short) 9);
    public static final SubtotalType VARP = new SubtotalType((short) 10);
    /**
     * The function a new data field starts with.
     */
    public static final SubtotalType DEFAULT = SUM;

    private SubtotalType(short value) {
        super(value);
    }

    /**
     * The index of the function, the same as its value.
     */
    public int getIndex() {
        return getValue();
    }
}
