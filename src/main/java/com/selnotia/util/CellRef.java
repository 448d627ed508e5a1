/*
 * Identifies a cell by sheet, row and column. Equality and hashing use only these three
 * coordinates. A synchronized static counter hands out increasing ids to subclasses.
 */
package com.selnotia.util;

public abstract class CellRef {

	public int row;

	public int col;

	public int sheet;

	private static int idCounter = 1;

	protected CellRef(int sheet, int row, int col) {
		this.sheet = sheet;
		this.row = row;
		this.col = col;
	}
	protected static synchronized int nextId() {
		return idCounter++;
	}
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if ( !(obj instanceof CellRef)) return false;
		CellRef other = (CellRef)obj;
		return (row == other.row) && (col == other.col) && (sheet == other.sheet);
	}

	public int hashCode() {
		return row ^ col ^ sheet;
	}

}
