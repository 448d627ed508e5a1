package com.selnotia.ss.pivot;

import com.selnotia.Sheet;
import com.selnotia.util.NoValueException;
import com.selnotia.util.ShortEnum;

/**
 * Locator for a pivot table insertion. It holds the target {@linkplain Sheet sheet} and the coordinates of the location.
 *
 */
public interface PivotRangeTarget {

    /**
     * Returns the data view of the pivot source.
     */
    DataSource getDataView();

    /**
     * Update target table to a new location. This resets the target sheet and source location.
     * 
     * @param sheet Target sheet, null for the source sheet.
     * @param row First row.
     * @param col First column.
     */
    void setLocation(Sheet sheet, int row, int col);

    /**
     * Update target table from a range. This affects the target sheet and source location.
     * 
     * @param target Target range, first cell used as location.
     * @throws NoValueException if the target is null
     */
    void applyRange(com.selnotia.ss.Formula target) throws NoValueException;

    /**
     * State of the target location.
     */
    public final class PivotRangeState extends ShortEnum {

        /**
         * No target sheet; a new sheet is inserted when the table is refreshed.
         */
        public static final PivotRangeState DETACHED = new PivotRangeState();

        /**
         * Bound to a target sheet.
         */
        public static final PivotRangeState ATTACHED = new PivotRangeState();
    }
}
