package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.util.MutableCharBuffer;

/**
 * A range reference.
 */
public class CellRange2 extends Bounds
{
    /**
     * Copies only the four bounds; both sheets stay null.
     */
    public CellRange2(RangeTarget range)
    {
        this.firstRow = range.getFirstRow();
        this.firstCol = range.getFirstCol();
        this.lastRow = range.getLastRow();
        this.lastCol = range.getLastCol();
    }

    /**
     * Both sheet fields are set to the same sheet. The other sheet-taking constructors do the
     * same, except the six-argument one.
     */
    public CellRange2(RangeTarget range, Sheet sheet)
    {
        this(range);
        secondarySheet = sheet;
        primarySheet = sheet;
    }

    /**
     * Single cell: the first and last row and column are equal.
     */
    public CellRange2(int row, int column)
    {
        lastRow = row;
        firstRow = row;
        lastCol = column;
        firstCol = column;
    }

    public CellRange2(int firstRow, int firstCol, int lastRow, int lastCol,
            Sheet primarySheet)
    {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
        this.secondarySheet = primarySheet;
        this.primarySheet = primarySheet;
    }

    public CellRange2(int firstRow, int firstCol, int lastRow, int lastCol,
            Sheet primarySheet, Sheet secondarySheet)
    {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
        this.primarySheet = primarySheet;
        this.secondarySheet = secondarySheet;

    }

    public CellRange2(int row, int column, Sheet sheet)
    {
        this(row, column);
        secondarySheet = sheet;
        primarySheet = sheet;
    }

    public int getFirstCol()
    {
        return firstCol;
    }

    public int getLastCol()
    {
        return lastCol;
    }

    public int getFirstRow()
    {
        return firstRow;
    }

    public int getLastRow()
    {
        return lastRow;
    }

    /**
     * Whether other covers the same rows and columns.
     */
    public boolean matches(CellRange2 other)
    {
        return getFirstRow() == other.getFirstRow() && getFirstCol() == other.getFirstCol()
            && getLastRow() == other.getLastRow() && getLastCol() == other.getLastCol();
    }

    public Sheet getPrimarySheet()
    {
        return primarySheet;
    }

    /**
     * The new bound is stored as given, with no check against the first row or column.
     */
    public void setLastCol(int lastCol)
    {
        this.lastCol = lastCol;
    }

    public void setLastRow(int lastRow)
    {
        this.lastRow = lastRow;
    }

    @Override
    public String toString()
    {
        MutableCharBuffer chars = new MutableCharBuffer();
        // Formats only the bounds, with every flag false and no sheet name.
        ReferenceFormatter.appendArea(firstRow, firstCol, lastRow,
                lastCol, false, false, false, false, false, chars);
        return chars.toString();
    }

    protected Sheet primarySheet;

    protected Sheet secondarySheet;

}
