package com.selnotia.spreadsheet;

import java.util.ArrayList;
import java.util.Map;

/**
 * A walk over the cells of the sheets of a workbook, forward (by sheet, row, then column) or
 * backward. start positions it on the first cell of a workbook; next moves on.
 */
public class CursorState
{
    private final ArrayList<Object[]> cells = new ArrayList<Object[]>();
    private int index;

    /**
     * Collects the cells of the workbook and moves to the first; false when it holds none.
     */
    public boolean start(Sheet2 book, boolean forward)
    {
        cells.clear();
        for (int s = 0; s < book.getSheetCount(); s++) {
            SheetDrawing sheet = book.getSheet(s);
            for (Map.Entry<Integer, SheetDrawing.CellRow> row : sheet.rowsIn(0, CellRange3.MAX_ROW).entrySet()) {
                for (Map.Entry<Integer, Cell> cell : row.getValue().cells.entrySet())
                    cells.add(new Object[] { sheet, row.getKey(), cell.getKey(), cell.getValue() });
            }
        }
        if (!forward)
            java.util.Collections.reverse(cells);
        index = 0;
        return !cells.isEmpty();
    }

    /**
     * Moves to the next cell; false past the last.
     */
    public boolean next()
    {
        if (index < cells.size())
            index++;
        return index < cells.size();
    }

    private Object[] current()
    {
        return index < cells.size() ? cells.get(index) : null;
    }

    public SheetDrawing currentDrawing()
    {
        Object[] entry = current();
        return entry == null ? null : (SheetDrawing) entry[0];
    }

    public int currentRow()
    {
        Object[] entry = current();
        return entry == null ? -1 : ((Integer) entry[1]).intValue();
    }

    public int currentColumn()
    {
        Object[] entry = current();
        return entry == null ? -1 : ((Integer) entry[2]).intValue();
    }

    public Cell currentCell()
    {
        Object[] entry = current();
        return entry == null ? null : (Cell) entry[3];
    }
}
