package com.selnotia.ss.pivot;

import com.selnotia.util.ShortEnum;

/**
 * How the values of a data field are shown: as they are, or as a difference, a percentage, a
 * running total or an index relative to a base field and item.
 */
public interface PivotFunction {

    /**
     * A way of showing the values of a data field, by value 0 to 8.
     */
    final class FormatType extends ShortEnum {
        public static final FormatType
                DEFAULT = new FormatType((short) 0),
                DIFFERENCE = new FormatType((short) 1),
                PERCENT = new FormatType((short) 2),
                PERCENT_DIFFERENCE = new FormatType((short) 3),
                RUNNING_TOTAL = new FormatType((short) 4),
                PERCENT_OF_ROW = new FormatType((short) 5),
                PERCENT_OF_COLUMN = new FormatType((short) 6),
                PERCENT_OF_TOTAL = new FormatType((short) 7),
                INDEX = new FormatType((short) 8);

        private FormatType(short value) {
            super(value);
        }
    }

    /**
     * The ways of showing the values, ordered by value, so FORMAT_TYPES[i] has value i.
     */
    FormatType[] FORMAT_TYPES = {
            FormatType.DEFAULT, FormatType.DIFFERENCE, FormatType.PERCENT, FormatType.PERCENT_DIFFERENCE,
            FormatType.RUNNING_TOTAL, FormatType.PERCENT_OF_ROW, FormatType.PERCENT_OF_COLUMN,
            FormatType.PERCENT_OF_TOTAL, FormatType.INDEX
    };
}
