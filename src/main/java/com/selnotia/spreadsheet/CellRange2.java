package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.util.CopyInfo;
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
     * Copies only the four bounds of the other range; both sheets stay null.
     */
    public CellRange2(Bounds range)
    {
        super(range);
    }

    /**
     * Copy constructor for subclasses: copies only the four bounds; both sheets stay null.
     */
    protected CellRange2(Bounds range, CopyInfo copyInfo)
    {
        super(range, copyInfo);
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

    /** The last row of a sheet and its last column. */
    private static final int MAX_ROW = 0xFFFFF;
    private static final int MAX_COL = 0x3FFF;

    /**
     * An undefined range: all four bounds are -1 until the range is set.
     */
    public CellRange2()
    {
        this.firstRow = -1;
        this.firstCol = -1;
        this.lastRow = -1;
        this.lastCol = -1;
    }

    public CellRange2(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public boolean isUndefined()
    {
        return firstRow < 0;
    }

    public int top()
    {
        return firstRow;
    }

    public int left()
    {
        return firstCol;
    }

    public int bottom()
    {
        return lastRow;
    }

    public int right()
    {
        return lastCol;
    }

    public void setTop(int row)
    {
        this.firstRow = row;
    }

    public void setLeft(int col)
    {
        this.firstCol = col;
    }

    public void setBottom(int row)
    {
        this.lastRow = row;
    }

    public void setRight(int col)
    {
        this.lastCol = col;
    }

    public void setLastColumn(int col)
    {
        this.lastCol = col;
    }

    public int getLastColumn()
    {
        return lastCol;
    }

    public int getRow()
    {
        return firstRow;
    }

    public int getColumn()
    {
        return firstCol;
    }

    public int getCol()
    {
        return firstCol;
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

    public int getRowEnd()
    {
        return lastRow;
    }

    public int getColumnEnd()
    {
        return lastCol;
    }

    public int rowSpan()
    {
        return lastRow - firstRow + 1;
    }

    public int colSpan()
    {
        return lastCol - firstCol + 1;
    }

    public int getRowSpan()
    {
        return rowSpan();
    }

    public int getRowCount()
    {
        return rowSpan();
    }

    public int getColumnSpan()
    {
        return colSpan();
    }

    public int getColumnCount()
    {
        return colSpan();
    }

    /**
     * Whether the range covers whole rows, from the first column to the last.
     */
    public boolean isWholeRows()
    {
        return firstCol <= 0 && lastCol >= MAX_COL;
    }

    /**
     * Whether the range covers whole columns, from the first row to the last.
     */
    public boolean isWholeColumns()
    {
        return firstRow <= 0 && lastRow >= MAX_ROW;
    }

    public boolean isFullRows()
    {
        return isWholeRows();
    }

    public boolean isFullColumns()
    {
        return isWholeColumns();
    }

    public boolean isFullSheet()
    {
        return isWholeRows() && isWholeColumns();
    }

    /**
     * Whether the rows the range covers are whole, so that row settings go with it.
     */
    public boolean hasRowBounds()
    {
        return isWholeRows();
    }

    /**
     * Whether the columns the range covers are whole, so that column settings go with it.
     */
    public boolean hasColBounds()
    {
        return isWholeColumns();
    }

    /**
     * Whether the range covers whole rows or whole columns, so that the row or column formats go
     * with it.
     */
    public boolean hasFormats()
    {
        return hasRowBounds() || hasColBounds();
    }

    public boolean isSingle()
    {
        return firstRow == lastRow && firstCol == lastCol;
    }

    /**
     * Whether the range lies in one row.
     */
    public boolean isHorizontal()
    {
        return firstRow == lastRow;
    }

    /**
     * Whether the range lies in one column.
     */
    public boolean isVertical()
    {
        return firstCol == lastCol;
    }

    public boolean isSame(CellRange2 other)
    {
        return firstRow == other.firstRow && firstCol == other.firstCol && lastRow == other.lastRow
                && lastCol == other.lastCol;
    }

    public boolean sameAs(CellRange2 other)
    {
        return isSame(other);
    }

    public boolean overlaps(CellRange2 other)
    {
        return intersects(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
    }

    /**
     * Sets this range to the intersection of the two; returns whether they intersect.
     */
    public boolean overlaps(CellRange2 a, CellRange2 b)
    {
        if (!a.overlaps(b))
            return false;
        set(Math.max(a.firstRow, b.firstRow), Math.max(a.firstCol, b.firstCol),
                Math.min(a.lastRow, b.lastRow), Math.min(a.lastCol, b.lastCol));
        return true;
    }

    /**
     * Whether the other range lies inside this one.
     */
    public boolean covers(CellRange2 other)
    {
        return contains((Bounds) other);
    }

    public boolean containsRect(int firstRow, int firstCol, int lastRow, int lastCol)
    {
        return contains(new Bounds(firstRow, firstCol, lastRow, lastCol));
    }

    /**
     * Narrows this range to its intersection with the other.
     */
    public void intersect(CellRange2 other)
    {
        set(Math.max(firstRow, other.firstRow), Math.max(firstCol, other.firstCol),
                Math.min(lastRow, other.lastRow), Math.min(lastCol, other.lastCol));
    }

    /**
     * Widens this range to cover the other too.
     */
    public void mergeWith(CellRange2 other)
    {
        set(Math.min(firstRow, other.firstRow), Math.min(firstCol, other.firstCol),
                Math.max(lastRow, other.lastRow), Math.max(lastCol, other.lastCol));
    }

    /**
     * Sets this range to the smallest one covering both.
     */
    public void setUnion(CellRange2 a, CellRange2 b)
    {
        set(Math.min(a.firstRow, b.firstRow), Math.min(a.firstCol, b.firstCol),
                Math.max(a.lastRow, b.lastRow), Math.max(a.lastCol, b.lastCol));
    }

    public void setFrom(CellRange2 other)
    {
        set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
    }

    public void setRange(CellRange2 other)
    {
        setFrom(other);
    }

    /**
     * Takes the bounds of the range given.
     */
    public void addRangeObject(CellRange2 other)
    {
        setFrom(other);
    }

    /**
     * Makes the range the single cell.
     */
    public void setCorner(int row, int col)
    {
        set(row, col, row, col);
    }

    /**
     * Sets the first and last row.
     */
    public void setRows(int firstRow, int lastRow)
    {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
    }

    /**
     * Sets the first and last column.
     */
    public void setCols(int firstCol, int lastCol)
    {
        this.firstCol = firstCol;
        this.lastCol = lastCol;
    }

    /**
     * Moves the range by the given numbers of rows and columns.
     */
    public void offset(int rows, int cols)
    {
        set(firstRow + rows, firstCol + cols, lastRow + rows, lastCol + cols);
    }

    /**
     * Swaps the first and last row, so a walk from first to last runs the other way.
     */
    public void flipRows()
    {
        set(lastRow, firstCol, firstRow, lastCol);
    }

    /**
     * Swaps the first and last column.
     */
    public void flipCols()
    {
        set(firstRow, lastCol, lastRow, firstCol);
    }

    /**
     * Orders the bounds so that the first row and column are not beyond the last.
     */
    public void normalize()
    {
        set(Math.min(firstRow, lastRow), Math.min(firstCol, lastCol), Math.max(firstRow, lastRow),
                Math.max(firstCol, lastCol));
    }

    /**
     * Widens the range to cover the block of cells too.
     */
    public void include(int top, int left, int bottom, int right)
    {
        set(Math.min(firstRow, top), Math.min(firstCol, left), Math.max(lastRow, bottom),
                Math.max(lastCol, right));
    }

    /**
     * The parts of this range outside the other range.
     */
    public CellRange2[] subtract(CellRange2 other)
    {
        ObjectList parts = subtract(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
        CellRange2[] result = new CellRange2[parts.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = parts.get(i);
        return result;
    }

    /**
     * The parts of this range outside the block of cells, as ranges: the rows above and below
     * the block, then the columns left and right of it.
     */
    public ObjectList subtract(int top, int left, int bottom, int right)
    {
        ObjectList parts = new ObjectList();
        if (!intersects(top, left, bottom, right)) {
            parts.add(new CellRange2(firstRow, firstCol, lastRow, lastCol));
            return parts;
        }
        int t = Math.max(firstRow, top);
        int b = Math.min(lastRow, bottom);
        if (firstRow < top)
            parts.add(new CellRange2(firstRow, firstCol, top - 1, lastCol));
        if (lastRow > bottom)
            parts.add(new CellRange2(bottom + 1, firstCol, lastRow, lastCol));
        if (firstCol < left)
            parts.add(new CellRange2(t, firstCol, b, left - 1));
        if (lastCol > right)
            parts.add(new CellRange2(t, right + 1, b, lastCol));
        return parts;
    }

    /**
     * Splits this range by the block of cells: the part inside the block first, then the parts
     * outside it.
     */
    public ObjectList subRanges(int top, int left, int bottom, int right)
    {
        ObjectList parts = new ObjectList();
        if (intersects(top, left, bottom, right)) {
            parts.add(new CellRange2(Math.max(firstRow, top), Math.max(firstCol, left),
                    Math.min(lastRow, bottom), Math.min(lastCol, right)));
        }
        ObjectList outside = subtract(top, left, bottom, right);
        if (parts.size() > 0) {
            for (int i = 0; i < outside.size(); i++)
                parts.add(outside.get(i));
            return parts;
        }
        return outside;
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

    /**
     * A list of ranges.
     */
    public static class ObjectList extends Bounds.ObjectList
    {
        @Override
        public CellRange2 get(int index)
        {
            return (CellRange2) super.get(index);
        }

        public java.util.Iterator<Object> iterator()
        {
            return rangeIterator();
        }

        /**
         * The position of a range with the same bounds, or -1.
         */
        public int indexOfRange(Bounds range)
        {
            for (int i = 0; i < size(); i++) {
                if (range.equals((Object) get(i)))
                    return i;
            }
            return -1;
        }
    }

    protected Sheet primarySheet;

    protected Sheet secondarySheet;

}
