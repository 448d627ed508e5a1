package com.selnotia.spreadsheet;

/**
 * A position on the cell grid.
 */
public interface GridPoint
{
    int getRow();

    int getColumn();
}
