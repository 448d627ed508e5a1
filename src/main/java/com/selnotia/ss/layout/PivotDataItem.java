package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.FieldSource;
import com.selnotia.util.TextBuffer;

/**
 * A data field of a pivot table as a value of its lines: its name, the source field it
 * summarizes and the function it summarizes with (0 sum, 1 count, 2 average, 3 max, 4 min, 5
 * product, 6 count of numbers, 7 standard deviation, 8 population standard deviation, 9
 * variance, 10 population variance).
 */
public interface PivotDataItem extends PivotDatum {

    /**
     * The pivot field the data field summarizes.
     */
    PivotField getSourceField();

    /**
     * The field the data item stands for on its area.
     */
    PivotField getField();

    int getSummary();

    /**
     * The name of the data field; with defaultName, a name made from the function and the field
     * when none is set.
     */
    Object getName(boolean defaultName);

    void setName(TextBuffer name);

    /**
     * The cache the data item belongs to.
     */
    PivotCache getOwner();

    /**
     * The information on the field, which tells the field the item refers to.
     */
    FieldInfo getFieldInfo();

    /**
     * The number format the values of the data field are shown with; null for the general
     * format.
     */
    com.selnotia.util.NumberFormatter getNumberFormat();

    /**
     * The name given to the data field; null when it has the default name.
     */
    String getCustomName();

    @Override
    default boolean isDataItem() {
        return true;
    }

    /**
     * What a data item refers to.
     */
    class FieldInfo {
        private final FieldSource fieldRef;

        public FieldInfo(FieldSource fieldRef) {
            this.fieldRef = fieldRef;
        }

        public FieldSource getFieldRef() {
            return fieldRef;
        }
    }
}
