/*
 * Keeps a mutable cell position whose equality and hash depend only on row and column, and prints
 * it as an A1 reference through CellRef.
 */
package com.selnotia.spreadsheet;

/**
 * Row and column of one cell, 0-based; -1 stands for none.
 */
public class CellRef2 {
	public int row;
	public int col;

	public CellRef2() {
		this(-1, -1);
	}

	public CellRef2(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int getColumn() {
		return col;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setColumn(int col) {
		this.col = col;
	}

	public void set(int row, int col) {
		this.row = row;
		this.col = col;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CellRef2 && ((CellRef2) o).row == row && ((CellRef2) o).col == col;
	}

	@Override
	public int hashCode() {
		// For example, row 2 and col 3 hash to 65; pairs such as (0, 31) and (1, 0) share a hash.
		return row * 31 + col;
	}

	@Override
	public String toString() {
		// Row 0, col 27 prints as "AB1", without '$' marks.
		return CellRef.toRefString(row, col, false);
	}
}
