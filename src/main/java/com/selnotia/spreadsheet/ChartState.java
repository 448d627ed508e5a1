package com.selnotia.spreadsheet;

/**
 * The selection a painter frames: whether it is shown, its ranges and its active cell.
 */
public interface ChartState {

    /**
     * Whether the selection is shown on the sheet.
     */
    boolean isShown();

    int getRangeCount();

    CellRange2 getRange(int index);

    EditRef getActiveCell();
}
