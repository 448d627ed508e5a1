package com.selnotia.spreadsheet;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;

/**
 * A block of cells by its first and last row and column. A range made without bounds is
 * undefined: all four bounds are -1. Rows run to 1073741823 and columns to 32767; a range
 * reaching both ends of its rows covers whole columns, one reaching both ends of its columns
 * covers whole rows.
 */
public class CellRange3 extends MutableBase implements RangeTarget
{
    public static final int MAX_ROW = 1073741823;
    public static final int MAX_COL = 32767;

    protected int firstRow;
    protected int firstCol;
    protected int lastRow;
    protected int lastCol;

    private boolean marked;

    /**
     * The ranges of a selection, each copied when the list is copied.
     */
    public static class RangeList extends com.selnotia.spreadsheet.RangeList
    {
        public void add(Object range)
        {
            add((CellRange3) range);
        }

        /**
         * Makes this list hold copies of the ranges of the source.
         */
        public void copy(RangeList source, CopyInfo copyInfo)
        {
            clear();
            for (int i = 0; i < source.size(); i++)
                add(new CellRange3(source.get(i)));
        }
    }

    public CellRange3()
    {
        this(-1, -1, -1, -1);
    }

    public CellRange3(CellRange3 other)
    {
        this(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
    }

    public CellRange3(CellArea area)
    {
        this(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol());
    }

    public CellRange3(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public int getFirstRow()
    {
        return firstRow;
    }

    public int getFirstCol()
    {
        return firstCol;
    }

    public int getFirstColumn()
    {
        return firstCol;
    }

    public int getLastRow()
    {
        return lastRow;
    }

    public int getLastCol()
    {
        return lastCol;
    }

    public int getLastColumn()
    {
        return lastCol;
    }

    public int getRow1()
    {
        return firstRow;
    }

    public int getCol1()
    {
        return firstCol;
    }

    public int getRow2()
    {
        return lastRow;
    }

    public int getCol2()
    {
        return lastCol;
    }

    public int getColumn()
    {
        return firstCol;
    }

    /*
     * getRow, getTop, getCol and getBottom address the four bounds in the order a pivot
     * selection keeps its offsets: first row, first column, last row, last column.
     */

    public int getRow()
    {
        return firstRow;
    }

    public int getTop()
    {
        return firstCol;
    }

    public int getCol()
    {
        return lastRow;
    }

    public int getBottom()
    {
        return lastCol;
    }

    public void setRow(int row)
    {
        firstRow = row;
    }

    public void setTop(int top)
    {
        firstCol = top;
    }

    public void setCol(int col)
    {
        lastRow = col;
    }

    public void setBottom(int bottom)
    {
        lastCol = bottom;
    }

    public void setRow1(int row)
    {
        firstRow = row;
    }

    public void setCol1(int col)
    {
        firstCol = col;
    }

    public void setRow2(int row)
    {
        lastRow = row;
    }

    public void setCol2(int col)
    {
        lastCol = col;
    }

    public void setFirstRow(int row)
    {
        firstRow = row;
    }

    public void setFirstColumn(int col)
    {
        firstCol = col;
    }

    public void setLastRow(int row)
    {
        lastRow = row;
    }

    public void setLastColumn(int col)
    {
        lastCol = col;
    }

    /**
     * Spans the range over the rows from first to last.
     */
    public void setRows(int first, int last)
    {
        firstRow = first;
        lastRow = last;
    }

    /**
     * Spans the range over the columns from first to last.
     */
    public void setColumns(int first, int last)
    {
        firstCol = first;
        lastCol = last;
    }

    /**
     * Spans the range over the one column.
     */
    public void setColumn(int col)
    {
        setColumns(col, col);
    }

    public int getRowCount()
    {
        return lastRow - firstRow + 1;
    }

    public int getColumnCount()
    {
        return lastCol - firstCol + 1;
    }

    public int getColCount()
    {
        return getColumnCount();
    }

    /**
     * The number of columns the range spans.
     */
    public int getSpanCount()
    {
        return getColumnCount();
    }

    public void set(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public void set(CellRange3 other)
    {
        set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
    }

    public void setArea(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        set(firstRow, firstCol, lastRow, lastCol);
    }

    public void setBounds(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        set(firstRow, firstCol, lastRow, lastCol);
    }

    /**
     * Makes the range the single cell.
     */
    public void setCell(int row, int col)
    {
        set(row, col, row, col);
    }

    public void setToCell(GridCell cell)
    {
        setCell(cell.getRow(), cell.getColumn());
    }

    /**
     * Makes the range span the two cells, whichever way round they are given.
     */
    public void setSpan(GridPoint start, GridPoint finish)
    {
        set(Math.min(start.getRow(), finish.getRow()), Math.min(start.getColumn(), finish.getColumn()),
                Math.max(start.getRow(), finish.getRow()), Math.max(start.getColumn(), finish.getColumn()));
    }

    public void assign(RangeTarget other)
    {
        set(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol());
    }

    public void copyArea(RangeTarget other)
    {
        assign(other);
    }

    /**
     * Whether the range is undefined or holds no cell.
     */
    public boolean isEmpty()
    {
        return firstRow < 0 || firstCol < 0 || firstRow > lastRow || firstCol > lastCol;
    }

    public boolean isSingleCell()
    {
        return firstRow == lastRow && firstCol == lastCol;
    }

    /**
     * Whether the range covers whole columns: all rows from the first to the last.
     */
    public boolean isFullColumns()
    {
        return firstRow <= 0 && lastRow >= MAX_ROW;
    }

    /**
     * Whether the range covers whole rows: all columns from the first to the last.
     */
    public boolean isFullRows()
    {
        return firstCol <= 0 && lastCol >= MAX_COL;
    }

    public boolean isFullColumn()
    {
        return isFullColumns();
    }

    public boolean isFullRow()
    {
        return isFullRows();
    }

    public boolean isEntireColumns()
    {
        return isFullColumns();
    }

    public boolean isEntireRows()
    {
        return isFullRows();
    }

    /**
     * Whether the range is a range of whole columns.
     */
    public boolean isColumnRange()
    {
        return isFullColumns();
    }

    /**
     * Whether the range is marked for a copy or a move.
     */
    public boolean isMarked()
    {
        return marked;
    }

    public void setMarked(boolean marked)
    {
        this.marked = marked;
    }

    public boolean contains(int row, int col)
    {
        return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
    }

    public boolean containsCell(int row, int col)
    {
        return contains(row, col);
    }

    public boolean intersects(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        return firstRow <= this.lastRow && lastRow >= this.firstRow && firstCol <= this.lastCol
                && lastCol >= this.firstCol;
    }

    /**
     * Whether the block lies inside the range.
     */
    public boolean containsRange(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        return contains(firstRow, firstCol) && contains(lastRow, lastCol);
    }

    /**
     * Moves the range down by the rows and right by the columns.
     */
    public void offset(int rows, int cols)
    {
        set(firstRow + rows, firstCol + cols, lastRow + rows, lastCol + cols);
    }

    public boolean overlaps(RangeTarget other)
    {
        return intersects(other.getFirstRow(), other.getFirstCol(), other.getLastRow(), other.getLastCol());
    }

    public boolean intersects(CellRange3 other)
    {
        return intersects(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
    }

    /**
     * Sets this range to the intersection of the two; returns whether they intersect.
     */
    public boolean overlaps(CellRange3 a, CellRange3 b)
    {
        if (!a.intersects(b))
            return false;
        set(Math.max(a.firstRow, b.firstRow), Math.max(a.firstCol, b.firstCol),
                Math.min(a.lastRow, b.lastRow), Math.min(a.lastCol, b.lastCol));
        return true;
    }

    /**
     * Sets this range to the smallest one that covers both.
     */
    public void setUnion(CellRange3 a, CellRange3 b)
    {
        set(Math.min(a.firstRow, b.firstRow), Math.min(a.firstCol, b.firstCol),
                Math.max(a.lastRow, b.lastRow), Math.max(a.lastCol, b.lastCol));
    }

    /**
     * Swaps rows and columns.
     */
    public void transpose()
    {
        int row = firstRow;
        firstRow = firstCol;
        firstCol = row;
        row = lastRow;
        lastRow = lastCol;
        lastCol = row;
    }

    /**
     * Orders ranges by first row, first column, last row, then last column.
     */
    public int compare(CellRange3 other, CopyInfo copyInfo)
    {
        if (firstRow != other.firstRow)
            return firstRow < other.firstRow ? -1 : 1;
        if (firstCol != other.firstCol)
            return firstCol < other.firstCol ? -1 : 1;
        if (lastRow != other.lastRow)
            return lastRow < other.lastRow ? -1 : 1;
        if (lastCol != other.lastCol)
            return lastCol < other.lastCol ? -1 : 1;
        return 0;
    }

    /**
     * Whether the other range has the same bounds.
     */
    public boolean sameAs(CellRange3 other)
    {
        return compare(other, (CopyInfo) null) == 0;
    }

    /**
     * Whether the area has the same bounds.
     */
    public boolean sameAs(CellArea area)
    {
        return firstRow == area.getFirstRow() && firstCol == area.getFirstCol() && lastRow == area.getLastRow()
                && lastCol == area.getLastCol();
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo)
    {
        return new CellRange3();
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo)
    {
        set((CellRange3) source);
    }

    @Override
    public int compare(Const other)
    {
        return compare((CellRange3) other, (CopyInfo) null);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CellRange3 && compare((CellRange3) o, (CopyInfo) null) == 0;
    }

    @Override
    public int hashCode()
    {
        return ((firstRow * 31 + firstCol) * 31 + lastRow) * 31 + lastCol;
    }

    @Override
    public String toString()
    {
        return "R" + (firstRow + 1) + "C" + (firstCol + 1) + ":R" + (lastRow + 1) + "C" + (lastCol + 1);
    }
}
