package com.selnotia.ss;

/**
 * A rectangle of cells given by its first and last row and column; a single cell has the same
 * first and last. A last row or column of MAX reaches to the end of the sheet. A position may also
 * carry a type and an index, such as the kind and number of the table it belongs to.
 */
public class CellPos {
    /** The last row or column index, which stands for the end of the sheet. */
    public static final int MAX = 1073741823;

    private int firstRow;
    private int firstCol;
    private int lastRow;
    private int lastCol;
    private int type;
    private int index;

    public CellPos() {
    }

    public CellPos(CellPos other) {
        set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
        type = other.type;
        index = other.index;
    }

    public void set(int firstRow, int firstCol, int lastRow, int lastCol) {
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    /**
     * Makes the position the single cell at row and col.
     */
    public void set(int row, int col) {
        set(row, col, row, col);
    }

    public int getRow() {
        return firstRow;
    }

    public int getCol() {
        return firstCol;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getLastCol() {
        return lastCol;
    }

    public int getColCount() {
        return lastCol - firstCol + 1;
    }

    /**
     * Whether the rectangle spans whole rows: every column of the sheet.
     */
    public boolean isFullRows() {
        return firstCol == 0 && lastCol >= MAX;
    }

    /**
     * Whether the rectangle spans whole columns: every row of the sheet.
     */
    public boolean isFullColumns() {
        return firstRow == 0 && lastRow >= MAX;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public void setType(int type, int index) {
        this.type = type;
        this.index = index;
    }
}
