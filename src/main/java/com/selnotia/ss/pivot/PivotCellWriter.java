package com.selnotia.ss.pivot;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.RangeSet;

/**
 * Finds the cells of a pivot table that a view covers and adds them to a dimension: the lines of
 * the axes that show the items the view references (all lines for a field it does not name), the
 * grand totals it includes, and the data cells where they cross unless it takes only labels.
 */
public class PivotCellWriter {
    private int count;

    public void reset() {
        count = 0;
    }

    /**
     * The number of ranges the last write added.
     */
    public int getCount() {
        return count;
    }

    public void write(Selection view, RangeSet dimension) {
        PivotTable2 table = view.getOwner() instanceof PivotTable2 ? (PivotTable2) view.getOwner() : null;
        if (table == null || view.getAreaType() == 0)
            return;
        CellRange2 range = table.getRange();
        if (view.getAreaType() == 3) {
            add(dimension, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
            return;
        }
        boolean[] rows = lines(view, table.getRowAxis(), view.isReservedFlag());
        boolean[] cols = lines(view, table.getColAxis(), view.isUserFlag());
        int firstRow = table.getFirstDataRow();
        int firstCol = table.getFirstDataCol();
        if (!view.isRowColumn()) {
            for (int r = 0; r < rows.length; r++) {
                if (!rows[r])
                    continue;
                for (int c = 0; c < cols.length; c++) {
                    if (cols[c])
                        add(dimension, firstRow + r, firstCol + c, firstRow + r, firstCol + c);
                }
            }
        }
        if (!view.isDataRun()) {
            for (int r = 0; r < rows.length; r++) {
                if (rows[r])
                    add(dimension, firstRow + r, range.getFirstCol(), firstRow + r, Math.max(range.getFirstCol(), firstCol - 1));
            }
            for (int c = 0; c < cols.length; c++) {
                if (cols[c])
                    add(dimension, Math.max(range.getFirstRow(), table.getHeadingRow()), firstCol + c, Math.max(range.getFirstRow(), firstRow - 1), firstCol + c);
            }
        }
    }

    /**
     * Marks the lines of axis whose items the view references.
     */
    private static boolean[] lines(Selection view, PivotFieldAxis axis, boolean grand) {
        int count = Math.max(axis.getRunCount(), 1);
        boolean[] marks = new boolean[count];
        for (int i = 0; i < axis.getRunCount(); i++) {
            CellNode item = axis.getRun(i);
            if (item == null)
                continue;
            if (item.isGrandTotal()) {
                marks[i] = grand;
                continue;
            }
            marks[i] = covers(view, axis, item);
        }
        if (axis.getRunCount() == 0)
            marks[0] = true;
        return marks;
    }

    /**
     * The line holds one cell for each field of the axis: the item of a field, or the data field
     * of the data node.
     */
    private static boolean covers(Selection view, PivotFieldAxis axis, CellNode line) {
        for (int f = 0; f < axis.getFieldCount(); f++) {
            PivotNodeBase node = axis.getField(f);
            for (int r = 0; r < view.getCount(); r++) {
                FilterCriteria reference = (FilterCriteria) view.getItem(r);
                if (reference.getKind() != node || reference.getCount() == 0)
                    continue;
                boolean match = false;
                PivotField4 cell = f < line.getCellCount() ? line.getCell(f) : null;
                for (int k = 0; k < reference.getCount() && !match; k++) {
                    if (node instanceof ArRecord)
                        match = cell instanceof FilterItem && FilterCriteria.indexOf(reference.getItem(k)) == ((FilterItem) cell).getIndex();
                    else
                        match = cell instanceof PivotDataField && FilterCriteria.indexOf(reference.getItem(k)) == cell.getPosition();
                }
                if (!match)
                    return false;
            }
        }
        return true;
    }

    private void add(RangeSet dimension, int firstRow, int firstCol, int lastRow, int lastCol) {
        dimension.addRange(firstRow, firstCol, lastRow, lastCol);
        count++;
    }
}
