package com.selnotia.spreadsheet;

/**
 * A cell of the grid, by its row and column.
 */
public class GridCell implements GridPoint
{
    private final int row;
    private final int column;

    public GridCell(int row, int column)
    {
        this.row = row;
        this.column = column;
    }

    public int getRow()
    {
        return row;
    }

    public int getColumn()
    {
        return column;
    }
}
