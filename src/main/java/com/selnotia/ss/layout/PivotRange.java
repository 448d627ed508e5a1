package com.selnotia.ss.layout;

import com.selnotia.spreadsheet.CellRange3;

/**
 * A part of the sheet range of a pivot area, such as its label, data or total cells, whose
 * lines run down the rows or, byColumn, across the columns.
 */
public class PivotRange {
    private final CellRange3 range;
    private final boolean byColumn;

    public PivotRange(CellRange3 range, boolean byColumn) {
        this.range = range;
        this.byColumn = byColumn;
    }

    public CellRange3 getRange() {
        return range;
    }

    public boolean isByColumn() {
        return byColumn;
    }
}
