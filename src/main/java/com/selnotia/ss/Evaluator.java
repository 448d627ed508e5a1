package com.selnotia.ss;

import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.CellRow;
import com.selnotia.spreadsheet.SheetImpl;

/**
 * Walks the cells of every sheet of a workbook, sheet by sheet and row by row; cell is the cell
 * at sheetIndex, row and col.
 */
public class Evaluator {
    private final Workbook book;
    public int sheetIndex;
    public int row;
    public int col;
    public CellRecord cell;

    public Evaluator(Workbook book) {
        this.book = book;
    }

    /**
     * Moves to the first cell of the workbook; false when no sheet holds a cell.
     */
    public boolean first() {
        sheetIndex = 0;
        row = -1;
        col = -1;
        return find();
    }

    /**
     * Moves to the next cell; false after the last one.
     */
    public boolean next() {
        return find();
    }

    /**
     * Finds the first cell after the current position.
     */
    private boolean find() {
        for (; sheetIndex < book.getSheetCount(); sheetIndex++, row = -1, col = -1) {
            SheetImpl sheet = book.getSheetAt(sheetIndex);
            if (row < 0)
                row = Math.max(sheet.getFirstRowIndex(), 0);
            for (; row <= sheet.getLastRowIndex(); row++, col = -1) {
                CellRow cells = sheet.getRow(row);
                if (cells == null)
                    continue;
                for (col = Math.max(col + 1, cells.getMinIndex()); col <= cells.getLastIndex(); col++) {
                    CellRecord found = cells.getCell(col);
                    if (found != null) {
                        cell = found;
                        return true;
                    }
                }
            }
        }
        cell = null;
        return false;
    }
}
