package com.selnotia.ss.pivot;

import com.selnotia.util.OwnedFormatHolder;

/**
 * The layout of a pivot field as the field API edits it: read with PivotTable.getLayout, changed,
 * and written back with PivotTable.setLayout.
 */
public interface PivotItemList {

    /**
     * The number format code of the items the axis shows.
     */
    OwnedFormatHolder getNumberFormat();
}
