package com.selnotia.spreadsheet;

import java.util.ArrayList;
import java.util.Map;

/**
 * Walks the cells of a block of a sheet row by row, and each row from left to right. The fields
 * tell the current cell, its row and column, and the row that holds it.
 */
class RowCellIterator
{
    private final SheetDrawing sheet;
    private final CellRange3 range;
    private final ArrayList<int[]> positions = new ArrayList<int[]>();
    private int index;

    int row;
    int column;
    Cell cell;
    SheetDrawing.CellRow rows;

    RowCellIterator(SheetDrawing sheet, CellRange3 range)
    {
        this.sheet = sheet;
        this.range = range;
    }

    /**
     * Collects the cells and moves to the first; false when the block holds none.
     */
    boolean start()
    {
        positions.clear();
        for (Map.Entry<Integer, SheetDrawing.CellRow> entry : sheet.rowsIn(range.getFirstRow(), range.getLastRow()).entrySet()) {
            for (Integer col : entry.getValue().cells.subMap(Integer.valueOf(range.getFirstCol()), true,
                    Integer.valueOf(range.getLastCol()), true).keySet())
                positions.add(new int[] { entry.getKey().intValue(), col.intValue() });
        }
        index = -1;
        return advance();
    }

    /**
     * Moves to the next cell still in the sheet; false past the last.
     */
    boolean advance()
    {
        while (++index < positions.size()) {
            int[] position = positions.get(index);
            rows = sheet.getRow(position[0]);
            cell = rows == null ? null : rows.get(position[1]);
            if (cell != null) {
                row = position[0];
                column = position[1];
                return true;
            }
        }
        return false;
    }

    /**
     * Goes back before the first cell.
     */
    void restart()
    {
        index = -1;
    }

    /**
     * Walks the cells by column instead of by row.
     */
    void sortByColumn()
    {
        positions.sort((a, b) -> a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[0], b[0]));
    }
}
