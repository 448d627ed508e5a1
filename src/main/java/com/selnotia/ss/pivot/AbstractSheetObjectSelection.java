package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellData;

import java.util.HashMap;

/**
 * The styles a pivot table gives its cells while it lays them out. Between begin and end the
 * areas of the table record the style of each cell they write; getStyle reads them back.
 */
public class AbstractSheetObjectSelection {
    private final PivotTable2 table;
    private final HashMap<Long, CellData> styles = new HashMap<Long, CellData>();
    private boolean totalsHeader;
    private boolean active;

    AbstractSheetObjectSelection(PivotTable2 table) {
        this.table = table;
    }

    public PivotTable2 getTable() {
        return table;
    }

    /**
     * Starts a pass; totalsHeader tells whether the totals get a header style.
     */
    public void begin(boolean totalsHeader) {
        this.totalsHeader = totalsHeader;
        this.active = true;
        styles.clear();
    }

    public void end() {
        this.active = false;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isTotalsHeader() {
        return totalsHeader;
    }

    private static long key(int row, int col) {
        return ((long) row << 16) | (col & 0xffff);
    }

    public void setStyle(int row, int col, CellData style) {
        styles.put(Long.valueOf(key(row, col)), style);
    }

    /**
     * The style recorded for the cell, or null to keep its style.
     */
    public CellData getStyle(int row, int col) {
        return styles.get(Long.valueOf(key(row, col)));
    }
}
