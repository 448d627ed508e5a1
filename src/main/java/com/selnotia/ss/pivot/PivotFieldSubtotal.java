/*
 * Defines the contract for editing a field's summary function and subtotal type, plus
 * SubtotalType, an enum of short codes 0 to 8. SUBTOLAL_TYPES lists the constants in code order,
 * so element i has value i; for example, SUBTOLAL_TYPES[3] is AVERAGE.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.NoValueException;
import com.selnotia.util.ShortEnum;

public interface PivotFieldSubtotal {

    PivotFieldSettings.SummaryFunction getFormatType();

    void setFormatType(PivotFieldSettings.SummaryFunction _type) throws NoValueException;

    void setSummaryType(SubtotalType summaryType) throws NoValueException;

    SubtotalType SUBTOLAL_TYPES[] = {
            SubtotalType.NONE, SubtotalType.SUM, SubtotalType.COUNT, SubtotalType.AVERAGE,
            SubtotalType.MAX, SubtotalType.MIN, SubtotalType.PRODUCT, SubtotalType.COUNT_NUMS,
            SubtotalType.STD_DEV
    };

    final static class SubtotalType extends ShortEnum {
        protected SubtotalType(short value) {
            super(value);
        }

        public static final SubtotalType
                NONE = new SubtotalType((short)0),
                SUM = new SubtotalType((short)1),
                COUNT = new SubtotalType((short)2),
                AVERAGE = new SubtotalType((short)3),
                MAX = new SubtotalType((short)4),
                MIN = new SubtotalType((short)5),
                PRODUCT = new SubtotalType((short)6),
                COUNT_NUMS = new SubtotalType((short)7),
                STD_DEV = new SubtotalType((short)8);

    }
}
