package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * The selection a sheet view shows: the selected ranges of its sheet and the active cell among
 * them. A new selection, and one that is reset, holds cell A1 alone.
 */
public class DisplayOptions extends ViewSettings implements ChartState {

    public DisplayOptions() {
        super();
        reset();
    }

    @Override
    public Mutable newInstance(CopyInfo cxt) {
        return new DisplayOptions();
    }

    /**
     * Takes the ranges of source and, where source is a display selection too, its active cell.
     */
    @Override
    public void copy(Const source, CopyInfo cxt) {
        super.copy(source, cxt);
        if (source instanceof DisplayOptions) {
            activeCell.set(((DisplayOptions) source).activeCell);
        }
    }

    /**
     * Selects cell A1 alone and makes it the active cell.
     */
    public void reset() {
        select(0, 0);
        activeCell.row = 0;
        activeCell.col = 0;
    }

    /**
     * Selects the cell alone and makes it the active cell.
     */
    @Override
    public void select(int row, int col) {
        super.select(row, col);
        activeCell.row = row;
        activeCell.col = col;
    }

    /**
     * Makes the cell of the sheet the active cell. A cell outside the selected ranges becomes the
     * whole selection.
     */
    public void setActiveCell(SheetImpl sheet, int row, int col) {
        this.sheet = sheet;
        if (!containsCell(row, col)) {
            select(row, col);
        }
        activeCell.row = row;
        activeCell.col = col;
    }

    /**
     * Selects the one range from firstRow, firstCol to lastRow, lastCol, its bounds in order, with
     * the active cell at activeRow, activeCol. The anchor is the cell the range was extended from.
     */
    public void setArea(int firstRow, int firstCol, int lastRow, int lastCol, int activeRow, int activeCol,
            int anchorRow, int anchorCol) {
        clearRanges();
        add(new CellRange2(Math.min(firstRow, lastRow), Math.min(firstCol, lastCol), Math.max(firstRow, lastRow),
                Math.max(firstCol, lastCol)));
        activeCell.row = activeRow;
        activeCell.col = activeCol;
    }

    @Override
    public CellPosition getActiveCell() {
        return activeCell;
    }

    /**
     * The selection is shown while it is active.
     */
    @Override
    public boolean isShown() {
        return isActive();
    }

    @Override
    public int getRangeCount() {
        return size();
    }

    /**
     * Selects the ranges of the set, on its sheet; the first cell of the first range becomes the
     * active cell.
     */
    public void select(RangeSet range) {
        assignFrom(range);
        if (size() > 0) {
            CellRange2 first = get(0);
            activeCell.row = first.getFirstRow();
            activeCell.col = first.getFirstColumn();
        }
    }
}
