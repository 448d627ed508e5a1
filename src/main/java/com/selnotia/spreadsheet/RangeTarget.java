package com.selnotia.spreadsheet;

/**
 * A block of cells that a selection refers to and can set: its first and last row and column.
 */
public interface RangeTarget
{
    int getFirstRow();

    int getFirstCol();

    int getLastRow();

    int getLastCol();

    /**
     * The first row, the row of the top-left cell.
     */
    int getRow();

    /**
     * The first column, the column of the top-left cell.
     */
    int getColumn();

    int getRowCount();

    int getColumnCount();

    void setArea(int firstRow, int firstCol, int lastRow, int lastCol);

    /**
     * Takes the bounds of the other block.
     */
    void assign(RangeTarget other);

    boolean contains(int row, int col);

    boolean containsCell(int row, int col);

    boolean intersects(int firstRow, int firstCol, int lastRow, int lastCol);

    /**
     * Whether the other block shares a cell with this one.
     */
    boolean overlaps(RangeTarget other);
}
