package com.selnotia.spreadsheet;

/**
 * A position walked over the rows, or the columns, of a workbook's sheets, from the first row or
 * column given.
 */
public class SheetCursor
{
    private final Sheet2 book;
    private final boolean byRow;
    private int position;

    public SheetCursor(Sheet2 book, int first, boolean byRow)
    {
        this.book = book;
        this.position = first;
        this.byRow = byRow;
    }

    public Sheet2 getBook()
    {
        return book;
    }

    public boolean isByRow()
    {
        return byRow;
    }

    public int getPosition()
    {
        return position;
    }

    /**
     * Moves to the next row or column; false past the last.
     */
    public boolean next()
    {
        if (position >= (byRow ? CellRange3.MAX_ROW : CellRange3.MAX_COL))
            return false;
        position++;
        return true;
    }
}
