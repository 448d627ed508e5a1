package com.selnotia.draw;

/**
 * The part of a sheet that is printed, in cells: the first and last row and column.
 */
public class PrintArea
{
    public int firstRow;
    public int firstCol;
    public int lastRow;
    public int lastCol;
}
