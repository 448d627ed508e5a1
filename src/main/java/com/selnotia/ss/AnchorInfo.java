package com.selnotia.ss;

/**
 * Where an object of a sheet is anchored, and how its sheet is shown: the first and last cell
 * of the anchor with the offsets into them (dx in 1/1024 of a column, dy in 1/256 of a row), and
 * whether the sheet is shown as a page break preview or in page layout.
 */
public class AnchorInfo {
    public int row1;
    public int col1;
    public int row2;
    public int col2;
    public int dx1;
    public int dy1;
    public int dx2;
    public int dy2;
    public boolean pageView;
    public boolean pageLayout;

    public int getRow1() {
        return row1;
    }

    public int getCol1() {
        return col1;
    }

    public int getRow2() {
        return row2;
    }

    public int getCol2() {
        return col2;
    }
}
